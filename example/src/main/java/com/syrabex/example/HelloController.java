/*
 * Answers a Spring MVC request with a JSONDataView holding a fixed message, plus a greeting built
 * from the name parameter.
 */
package com.syrabex.example;

import com.syrabex.spring.JSONDataView;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Answers /view/hello through a JSONDataView.
 */
public class HelloController implements Controller
{
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
	{
		JSONDataView view = new JSONDataView(true, Collections.<String, Object>singletonMap("message", "hello"));
		// Without a name parameter, getParameter returns null, so the greeting reads "Hello,
		// null".
		return new ModelAndView(view, "greeting", "Hello, " + request.getParameter("name"));
	}
}
