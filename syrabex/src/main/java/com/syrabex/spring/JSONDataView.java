/*
 * Fixes the content type to JSONResponseBuilder's. Each constructor passes its arguments to
 * AbstractDataView unchanged.
 */
package com.syrabex.spring;

import com.syrabex.protocol.builder.JSONResponseBuilder;

import java.util.Map;

/**
 * Spring view that writes the model as JSON.
 */
public class JSONDataView extends AbstractDataView
{
	public JSONDataView()
	{
		super();
	}

	public JSONDataView(boolean success, Map<String, Object> metadata)
	{
		super(success, metadata);
	}

	public JSONDataView(Map<String, Object> customModel)
	{
		super(customModel);
	}

	public String getContentType()
	{
		return JSONResponseBuilder.CONTENT_TYPE;
	}
}
