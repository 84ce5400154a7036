package com.syrabex.spring;

import com.syrabex.XBConfig;
import com.syrabex.protocol.data.AbstractDataResponse;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.DataResponse;
import com.syrabex.protocol.data.ResponseModel;
import com.syrabex.util.ServletUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * Spring view that writes the model as a data response. The content type is taken from the
 * subclass.
 */
public abstract class AbstractDataView implements View
{

	private boolean success = true;
	
	private Map<String, Object> metadata;
	
	private Map<String, Object> customModel;
	
	public AbstractDataView()
	{
		super();
	}
	
	/**
	 * Constructor setting the success and metadata properties of this
	 * view.
	 * 
	 * @param success
	 *            <tt>true</tt> if in the the excecution of the action have
	 *            finished successful else <tt>false</tt>
	 * @param metadata
	 *          the additional information as a map of Objects, which will be send 
	 *          to the UI
	 */
	public AbstractDataView(boolean success, Map<String, Object> metadata) 
	{
		this.success = success;
		this.metadata = metadata;
	}
	
	/**
	 * When a custom model is set, send writes it as it stands and ignores the Spring model, the
	 * success flag and the metadata.
	 */
	public AbstractDataView(Map<String, Object> customModel)
	{
		this.customModel = customModel;
	}
	
	public void setCustomModel(Map<String, Object> customModel)
	{
		this.customModel = customModel;
	}

	public Map<String, Object> getCustomModel()
	{
		return customModel;
	}
	
	/**
	 * Sets whether in the the excecution of the action have
	 * finished successful or not
	 * @param success true if success
	 */
	public void setSuccess(boolean success) 
	{
		this.success = success;
	}

	/**
	 * Returns whether in the the excecution of the action have
	 * finished successful or not
	 * @return true if success
	 */
	public boolean isSuccess() 
	{
		return success;
	}

	/**
	 * Sets the map of Objects specific to the action, which will be send
	 * to the UI
	 * @param metadata the map of Objects specific to the action
	 */
	@SuppressWarnings("unchecked")
	public void setMetadata(Map<String, Object> metadata) 
	{
		this.metadata = metadata;
	}

	/**
	 * Returns  map of Objects specific to the action, which will be send
	 * to the UI
	 * @return the map of Objects specific to the action
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getMetadata() 
	{
		return metadata;
	}
	
	public abstract String getContentType();
	
	/**
	 * Only plain values are copied: null, Map, List, CharSequence, Boolean, Date and Number. Null
	 * keys, keys starting with "org.springframework" and all other value types are dropped.
	 */
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map<String, Object> dataModel = null;
		DataRequest dataRequest = null;
		
		if(model != null)
		{
			// A new map is built, so the Spring model itself is never changed.
			dataModel = new HashMap<String, Object>();
			for(Map.Entry<String, ?> entry: model.entrySet())
			{	
				String key = entry.getKey();
				Object value = entry.getValue();
				// Spring has bind result objects and other objects to the model
				// these objects should not be exposed
				if(key != null && !key.startsWith("org.springframework"))
				{
					if(!(value instanceof DataRequest) && !(value instanceof ResponseModel))
					{	
						// just add plain value objects
						if(value == null || (value instanceof Map<?, ?>) ||
							(value instanceof List<?>) ||
							(value instanceof CharSequence) ||
				    		(value instanceof Boolean) ||
				    		(value instanceof Date) ||
				    		(value instanceof Number))
						{
							dataModel.put(key, value);
						}
					}
					
				}
			}
			
			// The model's copy of the DataRequest is used first. Otherwise the one ProtocolFilter
			// stored on the request is used.
			dataRequest = (DataRequest) model.get("com.syrabex.data_request");
		}
		
		if(dataRequest == null)
		{
			dataRequest = (DataRequest) request.getAttribute("com.syrabex.data_request");
		}
		
		send(dataModel, dataRequest, request, response);
	}
	
	/**
	 * Uses the DataRequest's own response model, so values set by application code are kept.
	 * Without a DataRequest, a new empty ResponseModel is used.
	 */
	public void send(Map<String, ?> model, DataRequest request, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception
	{		
		ResponseModel responseModel = null;
		
		if(request != null)
		{
			responseModel = request.getResponse();			
		}
		else
		{
			responseModel = new ResponseModel();
		}

		send(model, responseModel, httpRequest, httpResponse);
	}
	
	public void send(Map<String, ?> model, ResponseModel responseModel, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception
	{	
		if(responseModel == null)
		{
			responseModel = new ResponseModel();
		}
		
		String contentType = getContentType();
		AbstractDataResponse dataResponse = DataResponse.getInstance(contentType, httpResponse);
		
		XBConfig config = XBConfig.getInstance();
		boolean dataCompression = config.isDataCompression();
		if (dataCompression)
		{
			String acceptEncoding = ServletUtil.getAllHeaderString(httpRequest, "Accept-Encoding", ",");
			if(acceptEncoding != null)
			{
				dataResponse.enableCompression(acceptEncoding);	
			}				
		}
		
		// The custom model returns early, so none of the steps below run for it.
		if(customModel != null)
		{			
			dataResponse.send(customModel);
			dataResponse.flush();
			dataResponse.finish();
			
			return;
		}
		
		if(model != null)
		{			
			for(Map.Entry<String, ?> entry: model.entrySet())
			{	
				String key = entry.getKey();
				Object value = entry.getValue();
				// Keys already present in the response model win, and model entries never
				// overwrite them.
				if(value instanceof DataRequest == false && 
				    value instanceof ResponseModel == false && 
				    responseModel.hasResponse(key) == false)
				{					
					responseModel.setResponse(key, value);
				}
			}			
		}
		
		// Metadata is written only on failure or when it is non-empty. A success with null or
		// empty metadata adds nothing.
		if(!success || (metadata != null && metadata.size() > 0))
		{
			responseModel.setMetadata(success, metadata);
		}
		
		dataResponse.send(responseModel);
		dataResponse.flush();
		dataResponse.finish();
	}
}
