package com.syrabex.servlet;

import com.syrabex.XBConfig;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the library when the web application starts: reads exbuilder.json from the class path
 * (WEB-INF/classes). Register it in web.xml before any filter or servlet that uses the library.
 */
public class XBConfigListener implements ServletContextListener
{
	public void contextInitialized(ServletContextEvent event)
	{
		XBConfig.init(event.getServletContext());
	}

	public void contextDestroyed(ServletContextEvent event)
	{
	}
}
