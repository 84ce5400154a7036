/*
 * Turns a response model, a data request carrying one, or a plain map into one JSON object and,
 * when a data response has been set, writes it as UTF-8 to that response's output stream. The
 * public build picks a private overload by runtime type. On the model path each entry goes through
 * accept, which wraps scalars, copies collections into arrays and puts maps as they are. Each
 * build replaces the held object, so getJSONObject returns only the latest result, and
 * setDataResponse must come before build for anything to be written.
 */
package com.syrabex.protocol.builder;

import org.json.JSONArray;
import org.json.JSONObject;
import com.syrabex.protocol.UnsupportedDataTypeException;
import com.syrabex.protocol.data.AbstractDataResponse;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.ResponseModel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class JSONResponseBuilder implements ResponseBuilder {
	public static final String CONTENT_TYPE = "application/json";

	public String getContentType() {
		return CONTENT_TYPE;
	}

	public void setDataResponse(AbstractDataResponse dataResponse) {
		this.dataResponse = dataResponse;
	}

	@SuppressWarnings("unchecked")
	public void build(Object data) throws IOException {
		// A null argument writes nothing and keeps the previous JSON object.
		if (data == null) {
			return;
		}
		if (data instanceof ResponseModel) {
			build((ResponseModel) data);
		} else if (data instanceof DataRequest) {
			build((DataRequest) data);
		} else if (data instanceof Map) {
			build((Map<String, Object>) data);
		} else {
			throw new UnsupportedDataTypeException();
		}
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	public void flush() {
		if (dataResponse != null) {
			try {
				dataResponse.getOutputStream().flush();
			} catch (IOException e) {
				// A failed flush is only printed to standard error, so callers never see the
				// exception.
				System.err.println(e.getMessage());
			}
		}
	}

	/**
	 * Build JSON object
	 * 
	 * @param request
	 * @throws IOException
	 */
	private void build(DataRequest request) throws IOException {

		if (request == null) {
			return;
		}
		ResponseModel responseModel = request.getResponse();
		build(responseModel);
	}

	private void build(ResponseModel responseModel)
			throws IOException {
		// A fresh object per call keeps keys from an earlier model out of this result.
		jsonObject = new JSONObject();
		// DataArray
		Map<String, Object> model = responseModel.getModel();
		Set<Map.Entry<String, Object>> dataEntrySet = model.entrySet();

		for (Map.Entry<String, Object> entry : dataEntrySet) {
			String name = entry.getKey();
			Object value = entry.getValue();
			accept(name, value);
		}

		if (dataResponse != null) {
			OutputStream out = dataResponse.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
			// The writer is flushed but not closed, so the response stream stays open after the
			// object is written.
			jsonObject.write(writer);
			writer.flush();
		}
	}

	private void build(Map<String, Object> request) throws IOException {
		jsonObject = new JSONObject(request);
		if (dataResponse != null) {
			OutputStream out = dataResponse.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
			jsonObject.write(writer);
			writer.flush();
		}
	}

	@SuppressWarnings("unchecked")
	private void accept(String name, Object data) {
		if (data instanceof Map) {
			accept(name, (Map<String, Object>) data);
		} else if (data instanceof Collection<?>) {
			accept(name, (Collection<?>) data);
		} else {
			jsonObject.put(name, JSONObject.wrap(data));
		}
	}

	private void accept(String name, Map<String, Object> data) {
		jsonObject.put(name, data);
	}

	private void accept(String name, Collection<?> data) {
		JSONArray jsonArray = new JSONArray();

		// Null rows are dropped, so a list [a, null, b] becomes a two-element array.
		for (Object row : data) {
			if (row != null) {
				jsonArray.put(JSONObject.wrap(row));
			}
		}
		jsonObject.put(name, jsonArray);
	}

	private AbstractDataResponse dataResponse;
	private JSONObject jsonObject = null;

}
