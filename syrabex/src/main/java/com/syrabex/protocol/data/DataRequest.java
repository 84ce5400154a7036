package com.syrabex.protocol.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One parsed data request: its request object, parameters and uploaded files, and the response
 * that the application fills.
 */
public class DataRequest {
	private JSONObject requestObject;
	private Map<String, String[]> parameters;
	private Map<String, UploadFile[]> uploadFiles;
	private ResponseModel response = new ResponseModel();

	public DataRequest(JSONObject requestObject, Map<String, String[]> parameters, Map<String, UploadFile[]> uploadFiles) {
		this.requestObject = requestObject;
		this.parameters = parameters;
		this.uploadFiles = uploadFiles;
	}

	/**
	 * The request object, or null when the request sent none.
	 */
	public JSONObject getRequestObject() {
		return requestObject;
	}

	public ResponseModel getResponse() {
		return response;
	}

	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		return (values == null || values.length == 0) ? null : values[0];
	}

	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	public UploadFile[] getUploadFiles(String name) {
		return uploadFiles.get(name);
	}

	/**
	 * Row i holds the i-th value of each parameter, and null where a parameter has fewer values.
	 * For example, "a=1&a=2&b=x" gives the rows {a=1, b=x} and {a=2, b=null}.
	 */
	public List<ParameterRow> getParameterRows() {
		int count = 0;
		for (String[] values : parameters.values()) {
			count = Math.max(count, values.length);
		}
		List<ParameterRow> rows = new ArrayList<ParameterRow>();
		for (int i = 0; i < count; i++) {
			rows.add(new Row(i));
		}
		return rows;
	}

	private class Row implements ParameterRow {
		private int index;

		Row(int index) {
			this.index = index;
		}

		public String[] getColumnNames() {
			return parameters.keySet().toArray(new String[0]);
		}

		public String getValue(String columnName) {
			String[] values = parameters.get(columnName);
			return (values == null || values.length <= index) ? null : values[index];
		}
	}
}
