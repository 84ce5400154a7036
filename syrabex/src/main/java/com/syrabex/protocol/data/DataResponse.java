/*
 * Creates DataResponse instances bound either to an HttpServletResponse or to a plain
 * OutputStream, picking the ResponseBuilder from a content type. For servlet responses it sets the
 * content type with a utf-8 charset and installs a provider that opens the servlet stream only
 * when first asked for, wrapping it in gzip or deflate according to what enableCompression
 * recorded. Because the provider caches the stream it creates, enableCompression has to be called
 * before the first send or getOutputStream.
 */
package com.syrabex.protocol.data;

import com.syrabex.protocol.builder.ResponseBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class DataResponse extends AbstractDataResponse {

    public DataResponse() {
    }

    protected DataResponse(ResponseBuilder builder, OutputStream out) {
        super(builder, out);
    }

    protected DataResponse(ResponseBuilder builder, OutputStreamProvider outProvider) {
        super(builder, outProvider);
    }

    /**
     * Uses the builder for the response's current content type; if none is found it retries with
     * application/json, which yields null only if no JSON builder exists either.
     */
    public static DataResponse getInstance(HttpServletResponse response) {
        ResponseBuilder builder = null;
        if ((builder = getResponseBuilder(response.getContentType())) == null) {
            return DataResponse.getInstance("application/json", response);
        }
        return getHttpDataResponse(builder, response);
    }

    /**
     * Returns null when no builder matches, leaving the servlet response untouched.
     */
    public static DataResponse getInstance(String contentType, HttpServletResponse response) {
        ResponseBuilder builder = getResponseBuilder(contentType);
        if (builder == null) {
            return null;
        }
        return getHttpDataResponse(builder, response);
    }

    private static DataResponse getHttpDataResponse(ResponseBuilder builder, HttpServletResponse response) {
        // For example, a builder reporting "application/json" produces "application/json;
        // charset=utf-8".
        response.setContentType(builder.getContentType() + "; charset=utf-8");
        response.setCharacterEncoding("utf-8");

        ServletOutputStreamProvider outputStreamProvider = new ServletOutputStreamProvider(response);
        DataResponse dataResponse = new DataResponse(builder, outputStreamProvider);
        // The provider and the response refer to each other, so the link is made after both exist;
        // it must be in place before any output is requested, because getOutputStream reads the
        // compression settings through it.
        outputStreamProvider.setDataResponse(dataResponse);
        return dataResponse;
    }

    public static DataResponse getInstance(String contentType, OutputStream out) {
        ResponseBuilder builder = getResponseBuilder(contentType);
        if (builder == null) {
            return null;
        }
        // Writes straight to out, since the default provider returns the given stream unchanged
        // and compression settings never wrap it.
        return new DataResponse(builder, out);
    }

    private static class ServletOutputStreamProvider implements OutputStreamProvider {
        private HttpServletResponse response = null;
        private OutputStream out = null;
        private DataResponse dataResponse;

        ServletOutputStreamProvider(HttpServletResponse response) {
            this.response = response;
        }

        void setDataResponse(DataResponse dataResponse) {
            this.dataResponse = dataResponse;
        }

        public OutputStream getOutputStream() throws IOException {
            // The first call decides the stream, and every later call returns that same one.
            if (this.out == null) {
                if (dataResponse.enabledCompression()) {
                    OutputStream out = null;
                    String acceptEncoding = dataResponse.getAcceptEncoding();
                    ServletOutputStream servletOut = response.getOutputStream();
                    // gzip wins when both codings are listed, so "deflate, gzip" gets gzip; the
                    // Content-Encoding header is set before the wrapped stream is handed out.
                    if (acceptEncoding.indexOf("gzip") > -1) {
                        response.setHeader("Content-Encoding", "gzip");
                        out = new GZIPOutputStream(servletOut);
                    } else if (acceptEncoding.indexOf("deflate") > -1) {
                        response.setHeader("Content-Encoding", "deflate");
                        out = new DeflaterOutputStream(servletOut);
                    } else {
                        out = servletOut;
                    }
                    this.out = out;
                } else {
                    this.out = response.getOutputStream();
                }
            }
            return this.out;
        }
    }
}
