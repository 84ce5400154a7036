/*
 * Sets only the content type, TSVResponseBuilder's. The constructors forward their arguments
 * untouched to AbstractDataView.
 */
package com.syrabex.spring;

import com.syrabex.protocol.builder.TSVResponseBuilder;

import java.util.Map;

/**
 * Spring view that writes the model as TSV.
 */
public class TSVDataView extends AbstractDataView
{
	public TSVDataView()
	{
		super();
	}

	public TSVDataView(boolean success, Map<String, Object> metadata)
	{
		super(success, metadata);
	}

	public TSVDataView(Map<String, Object> customModel)
	{
		super(customModel);
	}

	public String getContentType()
	{
		return TSVResponseBuilder.CONTENT_TYPE;
	}
}
