package com.syrabex.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Converts values read from JSON or request parameters. null and JSONObject.NULL give null, false,
 * 0 or the given default; numbers come from a Number or from trimmed text; text that does not
 * convert throws.
 */
public class DataConverter {
	private DataConverter() {
		// empty statement
	}

	private static boolean isNull(Object value) {
		// JSONObject.NULL equals null as well.
		return JSONObject.NULL.equals(value);
	}

	private static String text(Object value) {
		return value.toString().trim();
	}

	public static String toString(Object value) {
		return isNull(value) ? null : value.toString();
	}

	public static boolean toBoolean(Object value) {
		return toBoolean(value, false);
	}

	/**
	 * A Boolean as it is; any other value is true only for the text "true", case ignored.
	 */
	public static boolean toBoolean(Object value, boolean defaultValue) {
		if (isNull(value)) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return "true".equalsIgnoreCase(text(value));
	}

	public static short toShort(Object value) {
		if (isNull(value)) {
			return 0;
		}
		return value instanceof Number ? ((Number) value).shortValue() : Short.parseShort(text(value));
	}

	public static int toInt(Object value) {
		return toInt(value, 0);
	}

	public static int toInt(Object value, int defaultValue) {
		if (isNull(value)) {
			return defaultValue;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text(value));
	}

	public static long toLong(Object value) {
		if (isNull(value)) {
			return 0;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text(value));
	}

	public static double toDouble(Object value) {
		if (isNull(value)) {
			return 0;
		}
		return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text(value));
	}

	public static BigDecimal toBigDecimal(Object value) {
		if (isNull(value)) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(text(value));
	}

	public static Date toDate(String value, String pattern) {
		if (value == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Timestamp toTimestamp(String value, String pattern) {
		Date date = toDate(value, pattern);
		return date == null ? null : new Timestamp(date.getTime());
	}
}
