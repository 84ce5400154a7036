package com.syrabex.protocol.data;

import java.util.Map;

/**
 * The metadata section of a TSV response, written as JSON.
 */
public class TSVMetadata extends TSVEntry {
	private Map<String, Object> model;

	public TSVMetadata(Map<String, Object> model) {
		super("_METADATA_");
		this.model = model;
	}

	public Map<String, Object> getModel() {
		return model;
	}
}
