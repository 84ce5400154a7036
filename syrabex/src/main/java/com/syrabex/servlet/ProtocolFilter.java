/*
 * Parses an incoming HTTP request into a DataRequest when the parser factory supplies a parser for
 * it, and stores it under the "com.syrabex.data_request" request attribute. It then runs the rest
 * of the filter chain and afterwards writes that DataRequest as the response. An optional
 * RequestFilter, whose class name comes from the "requestFilter" init parameter, is created once
 * in init and handed to the factory on every request. If the attribute is already set, the stored
 * DataRequest is reused instead of being parsed again.
 */
package com.syrabex.servlet;

import com.syrabex.XBConfig;
import com.syrabex.protocol.data.AbstractDataResponse;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.DataResponse;
import com.syrabex.protocol.parser.RequestFilter;
import com.syrabex.protocol.parser.RequestParser;
import com.syrabex.protocol.parser.RequestParserFactory;
import com.syrabex.util.ServletUtil;
import com.syrabex.util.Util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProtocolFilter implements Filter
{
	public static final String REQUEST_FILTER_PARAM = "requestFilter";
	
	private FilterConfig config = null;
	
	private RequestFilter requestFilter = null;
	
	public void init(FilterConfig config) throws ServletException
	{
		this.config = config;
		String requestFilterName = config.getInitParameter(REQUEST_FILTER_PARAM);
		// A missing or empty parameter leaves requestFilter null, and that null is passed to the
		// factory as is.
		if (requestFilterName != null && !"".equals(requestFilterName))
		{
			try
			{
				requestFilter = Util.newInstance(requestFilterName);
			}
			catch (Exception e)
			{
				// A class that cannot be instantiated makes filter initialisation fail.
				throw new ServletException(e);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException
	{		
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		
		DataRequest dataRequest = (DataRequest) request.getAttribute("com.syrabex.data_request");
		if(dataRequest == null)
		{
			RequestParserFactory factory = RequestParserFactory.getInstance();
			RequestParser parser = factory.getRequestParser(request, requestFilter);
			if (parser != null)
			{
				dataRequest = parser.parse(request);
				if(dataRequest != null)
				{
					request.setAttribute("com.syrabex.data_request", dataRequest);
				}
			}
		}

		
		// The chain runs before anything is sent, so the application can fill in the DataRequest
		// before it is written.
		chain.doFilter(req, res);
		
		// no data request, the data has been sent through the application logic
		if(dataRequest == null)
		{
			return;
		}
		
		AbstractDataResponse dataResponse = DataResponse.getInstance(response);
		
		XBConfig config = XBConfig.getInstance();
		boolean dataCompression = config.isDataCompression();
		if (dataCompression)
		{
			// All Accept-Encoding header values are joined with commas, and compression is only
			// enabled when this string is non-null.
			String acceptEncoding = ServletUtil.getAllHeaderString(request, "Accept-Encoding", ",");
			if(acceptEncoding != null)
			{
				dataResponse.enableCompression(acceptEncoding);	
			}				
		}
		
		dataResponse.send(dataRequest);
		dataResponse.flush();
		dataResponse.finish();
	}

	public void destroy()
	{
		config = null;
		requestFilter = null;
	}
}
