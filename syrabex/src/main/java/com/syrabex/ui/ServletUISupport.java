package com.syrabex.ui;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Request and response access for PagePrinter, kept behind an interface so the page output does
 * not depend on the servlet API directly.
 */
public interface ServletUISupport {
    public String getContextPath();

    /** Sends a 404 error.
     *
     */
    public void sendNotFound() throws IOException;

    public void setContentType(String contentType, String charSet) throws UnsupportedEncodingException;

    public void setHeader(String name, String value);

    public void addHeader(String name, String value);

    public void print(String string)throws IOException;

    public void write(byte[] bytes)throws IOException;

    /**
     * Returns the string form of a named attribute, used to fill ${name} placeholders in resource
     * paths.
     */
    public String getStringAttribute(String name);

    /**
     * @return true if there's a runtime CSS filter
     */
    public boolean hasRuntimeCSSFilter();
    
    /**
     * Returns the CSS srcs to include. PagePrinter writes them in the returned order.
     */
    public List<String> filterRuntimeCSS(List<String> localCSS);

    /**
     * @return true if there's a runtime lib filter
     */
    public boolean hasRuntimeLibFilter();

    /** Filters the runtime libraries.
     * @param lib a list of src of runtime libraries
     * @param category a list of src of categorized libraries
     * @return the list of library srcs to include
     */
    public List<String> filterRuntimeLib(List<String> lib, List<String> category);
}
