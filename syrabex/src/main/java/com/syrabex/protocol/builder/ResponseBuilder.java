package com.syrabex.protocol.builder;

import com.syrabex.protocol.data.AbstractDataResponse;

import java.io.IOException;

/**
 * An implementation gets its output target through setDataResponse before build is called. flush
 * pushes out what build has written.
 */
public interface ResponseBuilder {

	/**
	 * Get content type
	 * @return
	 */
	public String getContentType();

	/**
	 * Set data response
	 * @param dataResponse
	 */
	public void setDataResponse(AbstractDataResponse dataResponse);

	/**
	 * Build response. Pass response model as {@link ResponseModel},
	 * {@link java.util.Map}
	 * 
	 * @param model
	 * @throws IOException
	 */
	public void build(Object model) throws IOException;

	/**
	 * Flush result
	 */
	public void flush();
}
