/*
 * Holds the shared plumbing for writing a response: a ResponseBuilder turns each object passed to
 * send into output, and an OutputStreamProvider supplies the stream lazily. Compression is
 * recorded here only as a flag plus the lowercased Accept-Encoding value, and subclasses read both
 * back through the protected getters when they build the stream. finish flushes the builder first
 * and then completes a compressing stream if one is in use.
 */
package com.syrabex.protocol.data;

import com.syrabex.protocol.builder.ResponseBuilder;
import com.syrabex.protocol.builder.ResponseBuilderFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public abstract class AbstractDataResponse {

    /**
     * Lets the stream be created on first request instead of at construction, so settings made
     * after construction can still shape it.
     */
    public static interface OutputStreamProvider {
        public OutputStream getOutputStream() throws IOException;
    }

    public OutputStream getOutputStream() throws IOException {
        return outProvider.getOutputStream();
    }

    public static class DefaultOutputStreamProvider implements OutputStreamProvider {
        private OutputStream out;

        public DefaultOutputStreamProvider(OutputStream out) {
            this.out = out;
        }

        public OutputStream getOutputStream() throws IOException {
            return out;
        }
    }

    private boolean compressionEnabled = false;
    private String acceptEncoding = null;
    private ResponseBuilder builder = null;
    private OutputStreamProvider outProvider = null;

    protected AbstractDataResponse() {

    }

    protected AbstractDataResponse(ResponseBuilder builder, OutputStream out) {
        this(builder, new DefaultOutputStreamProvider(out));
    }

    /**
     * builder must be non-null, because it is immediately given a back-reference to this response.
     */
    protected AbstractDataResponse(ResponseBuilder builder, OutputStreamProvider outProvider) {
        this.builder = builder;
        this.outProvider = outProvider;
        this.builder.setDataResponse(this);
    }

    protected boolean enabledCompression() {
        return compressionEnabled;
    }

    protected String getAcceptEncoding() {
        return acceptEncoding;
    }

    /**
     * Matching is case-insensitive: "GZIP, br" enables compression and stores "gzip, br", while
     * "br" alone disables it; in the null case only the flag changes and any earlier stored value
     * stays.
     */
    public void enableCompression(String acceptEncoding) {
        if (acceptEncoding == null) {
            compressionEnabled = false;
            return;
        }

        acceptEncoding = acceptEncoding.toLowerCase();
        if (acceptEncoding.indexOf("gzip") > -1 || acceptEncoding.indexOf("deflate") > -1) {
            compressionEnabled = true;
            this.acceptEncoding = acceptEncoding;
        } else {
            compressionEnabled = false;
        }
    }

    public void send(Object data) throws IOException {
        builder.build(data);
    }

    public void flush() {
        builder.flush();
    }

    /**
     * GZIPOutputStream is a DeflaterOutputStream, so gzip and deflate streams both get their
     * remaining compressed data and trailer written here without the underlying stream being
     * closed; an IOException is only printed.
     */
    public void finish() {
        flush();
        try {
            OutputStream out = getOutputStream();
            if (out instanceof DeflaterOutputStream) {
                ((DeflaterOutputStream) out).finish();
            }
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Returns null when the factory throws, and callers treat null as no builder for that content
     * type.
     */
    protected static ResponseBuilder getResponseBuilder(String contentType) {
        ResponseBuilder builder = null;
        ResponseBuilderFactory factory = ResponseBuilderFactory.getInstance();
        try {
            builder = factory.getResponseBuilder(contentType);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return builder;
    }
}
