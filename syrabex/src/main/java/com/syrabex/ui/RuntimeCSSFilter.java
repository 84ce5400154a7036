/*
 * Interface that lets callers choose which per-deploy runtime CSS files a page loads.
 */
package com.syrabex.ui;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface RuntimeCSSFilter {
	public List<String> filterRuntimeCSS(ServletContext context,HttpServletRequest request,List<String> runtimeCSS);
}
