/*
 * Helpers that turn request data into parameter maps and create objects by class name.
 * decodeURLEncodedString parses a form-encoded string into key-to-array maps. The convert methods
 * turn grouped lists into arrays, and newInstance loads a class through the current thread's
 * context class loader.
 */
package com.syrabex.util;

import com.syrabex.protocol.data.UploadFile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Util {
	private Util() {
		// empty statement
	}

	/**
	 * Adds the same reference size times, so every element is one object; a size of zero or less
	 * gives an empty list.
	 */
	public static <T> List<T> fillList(T data, int size) {
		List<T> storage = new ArrayList<T>();

		for (int i = 0; i < size; i++) {
			storage.add(data);
		}

		return storage;
	}

	public static Map<String, String[]> decodeURLEncodedString(String data) {
		Map<String, String[]> newParams = new HashMap<String, String[]>();

		if (data != null) {
			String[] parameters = data.split("&");

			try {
				for (String parameter : parameters) {
					// split drops trailing empty strings, so "a=" yields one part and becomes key
					// "a" with value "", "=" yields none and is skipped, and "a=b=c" yields three
					// parts and is skipped.
					String[] param = parameter.split("=");
					String key = null;
					String value = null;

					switch (param.length) {
					case 0:
						continue;
					case 1:
						key = URLDecoder.decode(param[0], "utf-8");
						value = "";
						break;
					case 2:
						key = URLDecoder.decode(param[0], "utf-8");
						value = URLDecoder.decode(param[1], "utf-8");
						break;
					default:
						// already handle param.length < 1, just ignore param.length > 2
						continue;
					}

					// Repeated keys grow the array in input order, e.g. "a=1&a=2" maps "a" to
					// ["1", "2"].
					String[] values = newParams.get(key);
					String[] newValues = null;

					if (values == null) {
						newValues = new String[] {
							value
						};
					} else {
						newValues = new String[values.length + 1];
						System.arraycopy(
							values,
							0,
							newValues,
							0,
							values.length
						);

						newValues[values.length] = value;
					}

					newParams.put(
						key,
						newValues
					);
				}
			} catch (UnsupportedEncodingException e) {
				System.err.println(e.getMessage());

				// Wraps the checked exception so callers need not declare it.
				throw new RuntimeException(e);
			}
		}

		return newParams;
	}

	public static Map<String, String[]> convertStringParamMap(List<Map<String, String>> data) {
		Map<String, List<String>> parameterGroup = new HashMap<String, List<String>>();

		// A row without some key adds nothing for it, so arrays for different keys can differ in
		// length and their indexes need not line up by row.
		for (Map<String, String> row : data) {
			Set<String> keys = row.keySet();

			for (String key : keys) {
				String value = row.get(key);
				List<String> values = parameterGroup.get(key);

				if (values == null) {
					values = new ArrayList<String>();

					parameterGroup.put(
						key,
						values
					);
				}

				values.add(value);
			}
		}

		return convertStringParamMap(parameterGroup);
	}

	public static Map<String, String[]> convertStringParamMap(Map<String, List<String>> data) {
		Map<String, String[]> parameterGroup = new HashMap<String, String[]>();
		Set<String> datasetColNames = data.keySet();

		for (String colName : datasetColNames) {
			parameterGroup.put(
				colName,
				data.get(colName).toArray(new String[0])
			);
		}

		return parameterGroup;
	}

	public static Map<String, UploadFile[]> convertFileParamMap(Map<String, List<UploadFile>> data) {
		Map<String, UploadFile[]> parameterGroup = new HashMap<String, UploadFile[]>();
		Set<String> datasetColNames = data.keySet();

		for (String colName : datasetColNames) {
			parameterGroup.put(
				colName,
				data.get(colName).toArray(new UploadFile[0])
			);
		}

		return parameterGroup;
	}

	public static <T> T newInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// The cast is unchecked; a class of the wrong type fails only at the caller's assignment.
		Class<T> clazz = (Class<T>)classLoader.loadClass(className);

		return clazz.newInstance();
	}
}
