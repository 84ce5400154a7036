/*
 * Interface that lets callers choose runtime libraries for a page, given both the plain and
 * categorized lists.
 */
package com.syrabex.ui;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface RuntimeLibFilter {
	public List<String> filterRuntimeLib(ServletContext context,HttpServletRequest request,List<String> runtimeLibs,List<String> categorizedLibs);
}
