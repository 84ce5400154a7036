package com.syrabex.protocol.data;

/**
 * Turns one row of submitted parameters into an object.
 */
public interface ParameterRowConvertor<B> {
	public B convert(ParameterRow row);
}
