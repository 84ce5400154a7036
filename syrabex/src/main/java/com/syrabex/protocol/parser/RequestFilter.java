package com.syrabex.protocol.parser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the request that a parser then reads, e.g. a wrapper that decrypts the body. ProtocolFilter
 * makes one from its "requestFilter" init parameter, a class with a no-argument constructor.
 */
public interface RequestFilter {
	public HttpServletRequest filter(HttpServletRequest request) throws IOException;
}
