package com.syrabex.protocol.parser;

import com.syrabex.protocol.data.DataRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads one kind of request body into a DataRequest.
 */
public interface RequestParser {
	public String getContentType();

	/**
	 * @param contentType the request's type without parameters, as ServletUtil.getContentType
	 *            gives it
	 */
	public boolean isSupport(HttpServletRequest request, String contentType);

	public DataRequest parse(HttpServletRequest request) throws IOException;
}
