/*
 * Adapts one servlet request, its response and the servlet context to the calls PagePrinter makes.
 * print and write share one output stream, fetched on first use and kept, so the content type and
 * headers must be set before the first output. Filter questions are passed to the runtime CSS and
 * library filters held by the PageGenerator, looked up again on every call.
 */
package com.syrabex.ui;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUISupportImpl implements ServletUISupport {
    private PageGenerator pageGen;
    private ServletContext context;
    private HttpServletRequest request;
    private HttpServletResponse response;
    /**
     * Stays null until getOut first runs.
     */
    private ServletOutputStream out = null;
    
    ServletUISupportImpl(PageGenerator pageGen, ServletContext context, HttpServletRequest request, HttpServletResponse response) {
        this.pageGen = pageGen;
        this.context = context;
        this.request = request;
        this.response = response;
    }
    
    @Override
    public String getContextPath() {
        return request.getContextPath();
    }

    /** Sends a 404 error.
     *
     */
    @Override
    public void sendNotFound() throws IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    @Override
    public void setContentType(String contentType, String charSet) throws UnsupportedEncodingException {
        // Sets the charset on the request as well as the response; the response charset takes
        // effect only if it is set before the output stream is first used.
        request.setCharacterEncoding(charSet);
        response.setContentType(contentType + ";charset=" + charSet);
        response.setCharacterEncoding(charSet);
    }

    @Override
    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }    

    @Override
    public void print(String data) throws IOException {
        // ServletOutputStream.print(String) accepts only ISO-8859-1 characters, so text that may
        // hold other characters has to go through write as UTF-8 bytes.
        getOut().print(data);
    }

    @Override
    public void write(byte[] data) throws IOException {
        getOut().write(data);
    }

    @Override
    public String getStringAttribute(String name) {
        // Request attributes take precedence over context attributes; when neither exists the name
        // itself is returned, never null.
        Object value = request.getAttribute(name);
        if (value == null) {
            value= context.getAttribute(name);
        }

        if (value != null) {
            return value.toString();
        }
        
        return name;
    }

    /**
     * @return true if there's a runtime css filter
     */
    @Override
    public boolean hasRuntimeCSSFilter() {
        return pageGen.getRuntimeCSSFilter() != null;
    }
    
    @Override
    public List<String> filterRuntimeCSS(List<String> localCSS) {
        RuntimeCSSFilter filter = pageGen.getRuntimeCSSFilter();
        if (filter != null) {
            return filter.filterRuntimeCSS(context, request, localCSS);
        }
        // Without a filter the list is returned unchanged; PagePrinter checks hasRuntimeCSSFilter
        // first and does not call this in that case.
        return localCSS;
    }
    
    /**
     * @return true if there's a runtime lib filter
     */
    @Override
    public boolean hasRuntimeLibFilter() {
        return pageGen.getRuntimeLibFilter() != null;
    }

    @Override
    public List<String> filterRuntimeLib(List<String> lib, List<String> category) {
        RuntimeLibFilter filter = pageGen.getRuntimeLibFilter();
        if (filter != null) {
            return filter.filterRuntimeLib(context, request, lib, category);
        }
        // Without a filter only the runtime list is returned and the categorized list is ignored.
        return lib;
    }

    protected ServletOutputStream getOut() throws IOException {
        // The stream is fetched once and reused, so print and write add to the same output in call
        // order.
        if (out == null) {
            out = response.getOutputStream();
        }
        
        return out;
    }
}
