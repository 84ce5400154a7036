package com.syrabex.export.source;

import com.syrabex.json.JSONObject;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.parser.RequestParser;
import com.syrabex.protocol.parser.RequestParserFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds a JSON data source from an HTTP request whose body was parsed into a DataRequest.
 */
public class JSONDataSourceBuilder {
  public static final String REQOBJ_PARAMNAME   = "_JSONOBJ_";
  public static final String REQ_URLENCODED     = "application/x-www-form-urlencoded";
  public static final String REQ_JSON           = "application/json";
  public static final String REQ_MULTIPART      = "multipart/form-data"; 

  private JSONDataSourceBuilder() {
  }

  public static JSONDataSource build(HttpServletRequest request, String fileName) throws IOException {
    // The parsed request is cached as a request attribute, so later calls in the same request
    // reuse it instead of reading the body again, which can only be read once.
    DataRequest dataRequest = (DataRequest)request.getAttribute("com.syrabex.data_request");
    if (dataRequest == null) {
      RequestParserFactory parserFactory = RequestParserFactory.getInstance();
      RequestParser parser = parserFactory.getRequestParser(request);
      dataRequest = parser.parse(request);
      request.setAttribute("com.syrabex.data_request", dataRequest);
    }
    JSONObject jsonObject = dataRequest.getRequestObject();

    // The file name becomes the default name for sheets that have no name.
    JSONDataSource dataSource = new JSONDataSource(fileName, jsonObject);
    return dataSource;
  }

}
