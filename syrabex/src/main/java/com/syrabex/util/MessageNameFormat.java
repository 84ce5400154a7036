package com.syrabex.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A pattern with named places, e.g. "<a href=\"{href}\">". format puts each {name}'s value from
 * the map, as text; a name with no value gives "".
 */
public class MessageNameFormat {
	private static final Pattern NAME = Pattern.compile("[{]([^{}]*)[}]");

	private final String pattern;

	public MessageNameFormat(String pattern) {
		this.pattern = pattern;
	}

	public String format(Map<String, ?> values) {
		Matcher matcher = NAME.matcher(pattern);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			Object value = values.get(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
