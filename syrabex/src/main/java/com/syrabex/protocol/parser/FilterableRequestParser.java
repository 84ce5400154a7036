/*
 * Wraps another RequestParser. Content type and support checks go to it unchanged; only parse
 * differs, by handing it the request that the filter returns.
 */
package com.syrabex.protocol.parser;

import com.syrabex.protocol.data.DataRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * A parser that reads the request as a RequestFilter gives it.
 */
public class FilterableRequestParser implements RequestParser {
	private RequestParser parser;
	private RequestFilter filter;

	public FilterableRequestParser(RequestParser parser, RequestFilter filter) {
		this.parser = parser;
		this.filter = filter;
	}

	public String getContentType() {
		return parser.getContentType();
	}

	public boolean isSupport(HttpServletRequest request, String contentType) {
		// The check sees the original request, before the filter runs, so a filter cannot change
		// which parser is chosen.
		return parser.isSupport(request, contentType);
	}

	public DataRequest parse(HttpServletRequest request) throws IOException {
		// The filter runs before parsing, so the wrapped parser reads only the filter's request.
		return parser.parse(filter.filter(request));
	}
}
