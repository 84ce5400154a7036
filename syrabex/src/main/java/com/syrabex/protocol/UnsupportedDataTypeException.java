package com.syrabex.protocol;

import java.io.IOException;

/**
 * Thrown by a response builder for a value of a type that it cannot write.
 */
public class UnsupportedDataTypeException extends IOException {
	private static final long serialVersionUID = 1L;
}
