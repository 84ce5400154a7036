package com.syrabex.export.source;

import com.syrabex.export.source.stream.JSONStreamDataSource;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.parser.RequestParser;
import com.syrabex.protocol.parser.RequestParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;

public class JSONDataSourceBuilder {

	private JSONDataSourceBuilder() {

	}

	/**
	 * Builds a JSON data source from an HTTP request whose body was parsed into a DataRequest.
	 */
	public static JSONDataSource build(HttpServletRequest request,
			String fileName) throws IOException {

		// The parsed request is cached as a request attribute, so later calls on the same request
		// reuse it instead of parsing the body again.
		// The body can only be read once.
		DataRequest dataRequest = (DataRequest) request
				.getAttribute("com.syrabex.data_request");
		if (dataRequest == null) {
			RequestParserFactory parserFactory = RequestParserFactory
					.getInstance();
			RequestParser parser = parserFactory.getRequestParser(request);

			// Parsing
			dataRequest = parser.parse(request);
			request.setAttribute("com.syrabex.data_request", dataRequest);
		}

		// generate model
		JSONObject jsonObject = dataRequest.getRequestObject();

		// The file name becomes the default name for sheets that have no name.
		JSONDataSource dataSource = new JSONDataSource(fileName, jsonObject);
		return dataSource;
	}
	
	public static DataSource buildStream(HttpServletRequest request,
			String fileName) throws IOException {
		// This reads the raw body directly. Once the stream is consumed here, the request body
		// cannot be parsed again elsewhere.
		InputStream in = request.getInputStream();
		JSONTokener tokener = new JSONTokener(new InputStreamReader(in, "utf-8"));
		if (tokener.nextClean() != '{') {
			throw tokener.syntaxError("A JSONObject text must begin with '{'");
		}
		// 1. skip Prefix Header
		for (;;) {
			char c = tokener.nextClean();
			String key;
			switch (c) {
			case 0:
				throw tokener.syntaxError("A JSONObject text must end with '}'");
			// When the object closes without a "reqObj" key, the method returns null, so callers
			// must handle null.
			case '}':
				// No target header.
				return null;
			default:
				tokener.back();
				key = tokener.nextValue().toString();
			}

			// The key is followed by ':'.
			c = tokener.nextClean();
			if (c != ':') {
				throw tokener.syntaxError("Expected a ':' after a key : " + c);
			}

			// The loop stops after "reqObj" and its ':' are consumed. The tokener is then
			// positioned at that key's value, and the stream data source continues reading from
			// there.
			if ("reqObj".equals(key)) {
				// hit target key
				break;
			} else {
				System.err.println("Invalid Key:" + key);
			}

			// skip value
			tokener.nextValue();
			// Pairs are separated by ','. We will also tolerate ';'.
			c = tokener.nextClean();
			switch (c) {
			case ';':
			case ',':
				// A trailing separator before '}' is accepted and is treated as reaching the end
				// without finding the target.
				if (tokener.nextClean() == '}') {
					return null;
				}
				tokener.back();
				break;
			case '}':
				return null;
			default:
				throw tokener.syntaxError("Expected a ',' or '}' : " + c);
			}
		}

		JSONStreamDataSource dataSource = new JSONStreamDataSource(fileName, in,
				tokener);
		return dataSource;
	}

	public static final String REQOBJ_PARAMNAME = "_JSONOBJ_";
	public static final String REQ_URLENCODED = "application/x-www-form-urlencoded";
	public static final String REQ_JSON = "application/json";
	public static final String REQ_MULTIPART = "multipart/form-data";
}
