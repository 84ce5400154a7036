/*
 * Reads a multipart body with commons-fileupload. It builds a disk item factory and an upload
 * handler from the configured limits, then sorts the parsed items into text fields and files by
 * field name. Util turns both lists into arrays, and the request object is found as for
 * url-encoded bodies.
 */
package com.syrabex.protocol.parser;

import com.syrabex.FileUploadConfig;
import com.syrabex.XBConfig;
import com.syrabex.export.source.JSONDataSourceBuilder;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.UploadFile;
import com.syrabex.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Form fields become parameters and files UploadFile per field, within the limits of the
 * fileupload settings; the "_JSONOBJ_" field, when present, is the request object.
 */
public class MultiPartFormDataRequestParser implements RequestParser {

	public String getContentType() {
		return JSONDataSourceBuilder.REQ_MULTIPART;
	}

	public boolean isSupport(HttpServletRequest request, String contentType) {
		return getContentType().equals(contentType);
	}

	/**
	 * A body or file past its limit fails with an IOException.
	 */
	public DataRequest parse(HttpServletRequest request) throws IOException {
		FileUploadConfig config = XBConfig.getInstance().getFileUploadConfig();
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Items below this size stay in memory; larger ones are written to a temporary file.
		factory.setSizeThreshold(config.getThresholdSize());
		// Without a configured temp dir, the factory keeps its own default location.
		if (config.getTempDir() != null) {
			factory.setRepository(new File(config.getTempDir()));
		}
		ServletFileUpload upload = new ServletFileUpload(factory);
		// Part headers, such as field and file names, are read as UTF-8.
		upload.setHeaderEncoding("utf-8");
		upload.setSizeMax(config.getMaxBodySize());
		upload.setFileSizeMax(config.getMaxFileSize());

		Map<String, List<String>> fields = new HashMap<String, List<String>>();
		Map<String, List<UploadFile>> files = new HashMap<String, List<UploadFile>>();
		try {
			for (FileItem item : upload.parseRequest(request)) {
				if (item.isFormField()) {
					// A repeated field name keeps each value in arrival order, so getParameter
					// returns the first one.
					fields.computeIfAbsent(item.getFieldName(), name -> new ArrayList<String>()).add(item.getString("utf-8"));
				} else {
					files.computeIfAbsent(item.getFieldName(), name -> new ArrayList<UploadFile>()).add(new UploadFile(item));
				}
			}
		} catch (FileUploadException e) {
			// RequestParser.parse can throw only IOException, so the fileupload error is kept as
			// its cause.
			throw new IOException(e);
		}
		Map<String, String[]> parameters = Util.convertStringParamMap(fields);
		return new DataRequest(UrlEncodedRequestParser.getRequestObject(parameters), parameters, Util.convertFileParamMap(files));
	}
}
