package com.syrabex.example;

import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.ResponseModel;
import com.syrabex.protocol.data.UploadFile;
import com.syrabex.ui.PageGenerator;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints the start page of the app that a *.clx URI names, and answers the data requests that
 * ProtocolFilter parsed: the filter writes what this servlet puts in the response.
 */
public class ExampleServlet extends HttpServlet
{
	@Override
	public void init()
	{
		PageGenerator.getInstance().setURLSuffix(".clx");
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		DataRequest dataRequest = (DataRequest) request.getAttribute("com.syrabex.data_request");
		if (dataRequest == null)
		{
			PageGenerator.getInstance().print(request, response);
			return;
		}
		ResponseModel model = dataRequest.getResponse();
		model.setResponse("reqObj", dataRequest.getRequestObject());
		model.setResponse("name", dataRequest.getParameter("name"));
		UploadFile[] files = dataRequest.getUploadFiles("file");
		if (files != null)
		{
			model.setResponse("file", files[0].getFileName() + ", " + files[0].getSize() + " bytes");
		}
	}
}
