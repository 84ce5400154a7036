package com.syrabex.protocol.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer to one data request: named values, written in the order they were set.
 */
public class ResponseModel {
	private Map<String, Object> model = new LinkedHashMap<String, Object>();

	public Map<String, Object> getModel() {
		return model;
	}

	public void setResponse(String name, Object value) {
		model.put(name, value);
	}

	public boolean hasResponse(String name) {
		return model.containsKey(name);
	}

	/**
	 * Stores the metadata's entries and "success" under "_METADATA_", the section that the
	 * response builders write apart from the data.
	 */
	public void setMetadata(boolean success, Map<String, Object> metadata) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		if (metadata != null) {
			data.putAll(metadata);
		}
		data.put("success", success);
		model.put("_METADATA_", data);
	}
}
