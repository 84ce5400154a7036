package com.syrabex.ui;

import com.syrabex.XBConfig;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class which performs page generation in a Java Web applications using
 * Cleopatra UI.
 * 
 */
public class PageGenerator extends PagePrinter
{
	/**
	 * Created on the first call to getInstance and shared by every later call.
	 */
	private static PageGenerator instance;
	
	public static synchronized PageGenerator getInstance()
	{
		if(instance == null)
		{
			instance = new PageGenerator();
		}
		return instance;
	}

	private RuntimeLibFilter runtimeLibFilter = null;
	
	private RuntimeCSSFilter runtimeCSSFilter = null;
	
	protected PageGenerator()
	{
		super();
	}	
	
	public void setRuntimeLibFilter(RuntimeLibFilter runtimeLibFilter)
	{
		this.runtimeLibFilter = runtimeLibFilter;
	}
	
	/**
	 * Returns an RuntimeLibFilter used while generating HTML links to
	 * Cleopatra runtime libraries
	 * @return an RuntimeLibFilter used while generating HTML links to
	 * Cleopatra runtime libraries
	 */
	protected RuntimeLibFilter getRuntimeLibFilter() 
	{
		return runtimeLibFilter;
	}

	/**
	 * Sets an RuntimeCSSFilter used while generating HTML links to
	 * Cleopatra runtime CSS
	 * @param runtimeCSSFilter the RuntimeCSSFilter
	 */
	public void setRuntimeCSSFilter(RuntimeCSSFilter runtimeCSSFilter) 
	{
		this.runtimeCSSFilter = runtimeCSSFilter;
	}

	/**
	 * Returns the RuntimeCSSFilter used while generating HTML links to
	 * Cleopatra runtime CSS
	 * @return the RuntimeCSSFilter used while generating HTML links to
	 * Cleopatra runtime CSS
	 */
	protected RuntimeCSSFilter getRuntimeCSSFilter() 
	{
		return runtimeCSSFilter;
	}

	/**
	 * Every print overload ends in the five-argument form. A missing URI defaults to the request
	 * URI, and missing params or config are passed on as null.
	 */
	public void print(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String requestURI = request.getRequestURI();
			
		// The cast picks the Map overload, because a bare null would match both the Map and the
		// PageConfig four-argument forms.
		print(request, response, requestURI, (Map<String,?>) null);
	}
	
	public void print(HttpServletRequest request, HttpServletResponse response, PageConfig config) throws IOException 
	{
		String requestURI = request.getRequestURI();
		
		print(request, response, requestURI, (Map<String,?>) null, config);
	}
	
	public void print(HttpServletRequest request, HttpServletResponse response, Map<String, ?> params) throws IOException
	{
		String requestURI = request.getRequestURI();
			
		print(request, response, requestURI, params);
	}
	
	public void print(HttpServletRequest request, HttpServletResponse response, Map<String, ?> params, PageConfig config) throws IOException 
	{		
		String requestURI = request.getRequestURI();
		
		print(request, response, requestURI, params, config);
	}
	
	public void print(HttpServletRequest request, HttpServletResponse response, String requestURI) throws IOException
	{
		print(request, response, requestURI, (Map<String,?>) null);
	}	
	
	public void print(HttpServletRequest request, HttpServletResponse response, String requestURI, PageConfig config) throws IOException 
	{
		print(request, response, requestURI, (Map<String,?>) null, config);
	}
	
	public void print(HttpServletRequest request, HttpServletResponse response, String requestURI, Map<String, ?> params) throws IOException
	{
		print(request, response, requestURI, params, null);
	}
	
	public void print(HttpServletRequest request, HttpServletResponse response, String requestURI, Map<String, ?> params, PageConfig config) throws IOException 
	{
		// Each call builds a new ServletUISupportImpl bound to this generator, the servlet context
		// and the current request and response, then hands it to the inherited print.
		ServletUISupport uiSupport = new ServletUISupportImpl(this, XBConfig.getServletContext(), request, response);
		
		print(uiSupport, requestURI, params, config);
	}	
}
