package com.syrabex.protocol.parser;

import com.syrabex.export.source.JSONDataSourceBuilder;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.UploadFile;
import com.syrabex.util.Util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Parameters from the query string and the url-encoded body; the "_JSONOBJ_" parameter, when
 * present, is the request object.
 */
public class UrlEncodedRequestParser implements RequestParser {

	public String getContentType() {
		return JSONDataSourceBuilder.REQ_URLENCODED;
	}

	public boolean isSupport(HttpServletRequest request, String contentType) {
		return getContentType().equals(contentType);
	}

	public DataRequest parse(HttpServletRequest request) throws IOException {
		// The body is read from the request's own stream, so a RequestFilter's wrapper is read.
		StringBuilder body = new StringBuilder();
		Reader reader = new InputStreamReader(request.getInputStream(), "utf-8");
		char[] buffer = new char[4096];
		for (int read; (read = reader.read(buffer)) > 0;) {
			body.append(buffer, 0, read);
		}
		String query = request.getQueryString();
		Map<String, String[]> parameters = Util.decodeURLEncodedString(query == null ? body.toString() : query + "&" + body);
		return new DataRequest(getRequestObject(parameters), parameters, Collections.<String, UploadFile[]>emptyMap());
	}

	static JSONObject getRequestObject(Map<String, String[]> parameters) {
		String[] reqObj = parameters.get(JSONDataSourceBuilder.REQOBJ_PARAMNAME);
		return (reqObj == null) ? null : new JSONObject(reqObj[0]);
	}
}
