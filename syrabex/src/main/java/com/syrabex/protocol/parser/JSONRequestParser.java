package com.syrabex.protocol.parser;

import com.syrabex.export.source.JSONDataSourceBuilder;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.UploadFile;
import com.syrabex.util.Util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The body is a JSON object whose "reqObj" member is the request object, the member that
 * JSONDataSourceBuilder.buildStream reads too; parameters come from the query string.
 */
public class JSONRequestParser implements RequestParser {

	public String getContentType() {
		return JSONDataSourceBuilder.REQ_JSON;
	}

	public boolean isSupport(HttpServletRequest request, String contentType) {
		return getContentType().equals(contentType);
	}

	public DataRequest parse(HttpServletRequest request) throws IOException {
		JSONObject body = new JSONObject(new JSONTokener(new InputStreamReader(request.getInputStream(), "utf-8")));
		return new DataRequest(body.optJSONObject("reqObj"), Util.decodeURLEncodedString(request.getQueryString()),
				Collections.<String, UploadFile[]>emptyMap());
	}
}
