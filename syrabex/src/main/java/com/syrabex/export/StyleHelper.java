/*
 * Turns the members of a JSON object into a string-valued map through DataConverter.
 */
package com.syrabex.export;

import com.syrabex.util.DataConverter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StyleHelper {
	private StyleHelper() {
	}

	/**
	 * The object's members as text; null gives an empty map.
	 */
	public static Map<String, String> parseJSONObject2Map(JSONObject jsonObject) {
		// A HashMap keeps none of the member order of the JSON object.
		Map<String, String> style = new HashMap<String, String>();
		if (jsonObject != null) {
			for (String name : jsonObject.keySet()) {
				style.put(name, DataConverter.toString(jsonObject.get(name)));
			}
		}
		return style;
	}
}
