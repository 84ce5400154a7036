package com.syrabex.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {
	private ServletUtil() {
		// empty statement
	}

	/**
	 * Get content type of request when posting data to server. e.g. application/x-www-form-urlencoded, application/json, ...
	 */
	public static String getContentType(HttpServletRequest request) {
		String contentType = request.getHeader("Content-Type");

		if (contentType == null) {
			return null;
		}

		// Everything from the first semicolon is dropped, so "Application/JSON; charset=UTF-8"
		// becomes "application/json".
		final int semicolon = contentType.indexOf(";");

		if (semicolon > -1) {
			contentType = contentType.substring(0, semicolon);
		}

		contentType = contentType.toLowerCase().trim();

		return contentType;
	}

	/**
	 * Get all header values with the give header name and convert it to a string. All values will append to a string and split by user defined separator
	 * string.
	 */
	public static String getAllHeaderString(HttpServletRequest request, String headerName, String separator) {
		Enumeration<String> headerEnum = request.getHeaders(headerName);

		if (headerEnum != null) {
			String headerValue = null;

			// An empty enumeration also returns null, the same as a missing header.
			if (headerEnum.hasMoreElements()) {
				headerValue = headerEnum.nextElement();

				// Values are joined in request order, e.g. "a" and "b" with ", " give "a, b".
				while (headerEnum.hasMoreElements()) {
					headerValue += separator + headerEnum.nextElement();
				}
			}

			return headerValue;
		}

		return null;
	}
}
