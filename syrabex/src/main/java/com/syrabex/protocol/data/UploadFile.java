/*
 * Passes each call straight to the wrapped commons-fileupload FileItem, so the name, type, size
 * and stream are whatever that item reports.
 */
package com.syrabex.protocol.data;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

/**
 * One file uploaded with a multipart request.
 */
public class UploadFile {
	private FileItem item;

	public UploadFile(FileItem item) {
		this.item = item;
	}

	public String getFileName() {
		return item.getName();
	}

	public String getContentType() {
		return item.getContentType();
	}

	public long getSize() {
		return item.getSize();
	}

	public InputStream getInputStream() throws IOException {
		return item.getInputStream();
	}
}
