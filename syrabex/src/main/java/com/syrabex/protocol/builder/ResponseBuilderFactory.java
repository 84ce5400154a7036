package com.syrabex.protocol.builder;

/**
 * Gives a new builder for a content type; a builder holds the state of one response.
 */
public class ResponseBuilderFactory {
	private static ResponseBuilderFactory factory = new ResponseBuilderFactory();

	public static ResponseBuilderFactory getInstance() {
		return factory;
	}

	private ResponseBuilderFactory() {
	}

	/**
	 * Parameters such as "; charset=utf-8" and case are ignored. Any other type, null included,
	 * throws IllegalArgumentException.
	 */
	public ResponseBuilder getResponseBuilder(String contentType) {
		String type = (contentType == null) ? null : contentType.split(";")[0].trim();
		if (JSONResponseBuilder.CONTENT_TYPE.equalsIgnoreCase(type)) {
			return new JSONResponseBuilder();
		}
		if (TSVResponseBuilder.CONTENT_TYPE.equalsIgnoreCase(type)) {
			return new TSVResponseBuilder();
		}
		throw new IllegalArgumentException("No response builder for content type " + contentType);
	}
}
