/*
 * Checks the HTML start page that PageGenerator prints for an app URI under a deploy path: its
 * headers, the head elements built from the config and the app's env settings, the boot script and
 * the loading image. PageGenerator is a singleton, so setUp resets its URL suffix and both filters
 * before each test, since a filter left by one test would change the next. print sends a GET for
 * the URI under /ctx with optional init parameters and a PageConfig, and strips the ?p= parameters
 * so the expected text holds no such values.
 */
package com.syrabex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrabex.XBConfig;
import com.syrabex.XBConfigTest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class PageGeneratorTest {
    private MockServletContext context;
    private PageGenerator generator = PageGenerator.getInstance();
    private MockHttpServletResponse response;

    @Before
    public void setUp() {
        // The context is kept so that print's requests belong to it and XBConfig.init can be run
        // on it again.
        context = XBConfigTest.start();
        generator.setURLSuffix(".clx");
        generator.setRuntimeLibFilter(null);
        generator.setRuntimeCSSFilter(null);
    }

    /** Prints the page of a URI under the context /ctx and gives it without its cache parameters. */
    private String print(String uri, Map<String, ?> params, PageConfig config) throws IOException {
        MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", uri);
        request.setContextPath("/ctx");
        response = new MockHttpServletResponse();
        generator.print(request, response, params, config);
        // Removes each ?p= followed by 0, a dot, and then digits, E or minus signs.
        return response.getContentAsString().replaceAll("[?]p=0[.][0-9E-]+", "");
    }

    @Test
    public void printsTheStartPageOfAnAppUnderADeployPath() throws IOException {
        // For /ctx/ui/sub/main.clx, the base href is the deploy path /ctx/ui/ and the app id is
        // sub/main; the runtime files get ../ because they sit one level above the base.
        String page = print("/ctx/ui/sub/main.clx", Collections.singletonMap("k", "v"), null);
        assertEquals(200, response.getStatus());
        assertEquals("text/html;charset=utf-8", response.getContentType());
        assertEquals("no-cache, no-store, must-revalidate", response.getHeader("Cache-Control"));
        assertEquals("no-cache", response.getHeader("Pragma"));
        // In the head, runtime CSS comes before app CSS, and runtime libraries come before app
        // libraries and then the app script. Configured attributes are written before defer, and
        // the 64x32 image is centred by subtracting half its size: 16.0px from the top and 32.0px
        // from the left.
        assertEquals("<!DOCTYPE html><html lang=\"ko\" style=\"width:100%;height:100%;\"><head>"
                + "<base href=\"/ctx/ui/\" /><meta charset=\"utf-8\"/>"
                + "<meta name=\"viewport\" content=\"user-scalable=1, initial-scale=1.0, width=device-width\" />"
                + "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" /><title></title>"
                + "<link rel=\"stylesheet\" media=\"print\" href=\"../css/a.css\"/>"
                + "<link rel=\"stylesheet\" media=\"all\" href=\"app/app.css\"/>"
                + "<script src=\"../lib/a.js\" defer></script>"
                + "<script src=\"../lib/b.js\" type=\"module\" async defer></script>"
                + "<script src=\"app/lib.js\" defer></script>"
                + "<script src=\"app/mod.js\" type=\"module\" defer></script>"
                + "<script src=\"sub/main.clx.js\" defer></script>"
                + "<script>function doload() {var pli = document.getElementById(\"pageLoadingImage\");"
                + "if(pli) {pli.parentNode.removeChild(pli);}"
                + "cpr.core.Platform.INSTANCE.initParameter({\"k\":\"v\"});"
                + "cpr.core.Platform.INSTANCE.lookup(\"sub/main\").createNewInstance().run();}</script></head>"
                + "<body onload=\"javascript:doload();\" style=\"width:100%;height:100%;\">"
                + "<img id=\"pageLoadingImage\" style=\"position:absolute;top:calc(50% - 16.0px);left:calc(50% - 32.0px);"
                + "width:64px;height:32px\" src=\"img/loading.gif\" alt=\"Loading Image\"/></body></html>",
                page);
    }

    @Test
    public void pageConfigGivesTitleLangMetasAndHeaders() throws IOException {
        PageConfig config = new PageConfig();
        // A < in the title is escaped to &lt;, just as the quotes in meta content become &quot;.
        config.setTitle("A<b");
        config.setHtmlLang("en");
        // A meta with a name is written with name=, and one with a property with property=; both
        // come right after the charset meta and before the http-equiv one.
        config.addMeta("viewport", null, "width=\"1\"");
        config.addMeta(null, "og:title", "A");
        config.addHeader("X-A", "1");
        // Adding the same header twice keeps both values, in order.
        config.addHeader("X-A", "2");
        String page = print("/ctx/ui/main.clx", null, config);
        assertTrue(page.startsWith("<!DOCTYPE html><html lang=\"en\""));
        assertTrue(page.contains("<meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=&quot;1&quot;\" />"
                + "<meta property=\"og:title\" content=\"A\" /><meta http-equiv"));
        assertTrue(page.contains("<title>A&lt;b</title>"));
        assertEquals(Arrays.asList("1", "2"), response.getHeaders("X-A"));
    }

    @Test
    public void titleFollowsDefaultPageTitleAndCacheControlAddsNoParameter() throws IOException {
        String exbuilder = "{\"deploy-path\": [\"ui\"], \"default-page-title\": \"%s\"}";
        // init replaces the configuration with one read from this stream; with default-page-title
        // none, no title element is written.
        XBConfig.init(context, new ByteArrayInputStream(String.format(exbuilder, "none").getBytes("utf-8")));
        String page = print("/ctx/ui/my%20app.clx", null, null);
        assertFalse(page.contains("<title>"));
        // With appid, the title is the app id decoded from my%20app to my app, while the script
        // src keeps the encoded %20.
        XBConfig.init(context, new ByteArrayInputStream(String.format(exbuilder, "appid").getBytes("utf-8")));
        page = print("/ctx/ui/my%20app.clx", null, null);
        assertTrue(page.contains("<title>my app</title>"));
        assertTrue(page.contains("<script src=\"my%20app.clx.js\" ></script>"));
        // The raw content equals the stripped page, so no ?p= parameter was added; no
        // Cache-Control header is set either, as this config has no allow-cache key.
        assertEquals(response.getContentAsString(), page);
        assertEquals(null, response.getHeader("Cache-Control"));
    }

    @Test
    public void notFoundOffTheDeployPathsOrWithoutTheSuffix() throws IOException {
        // other is not a deploy path, and .html is not the .clx suffix set in setUp, so both
        // requests give 404.
        print("/ctx/other/main.clx", null, null);
        assertEquals(404, response.getStatus());
        print("/ctx/ui/main.html", null, null);
        assertEquals(404, response.getStatus());
    }

    @Test
    public void filtersChooseTheAppLibrariesAndStylesheets() throws IOException {
        // The library filter's list replaces the app's own libraries, and a CSS filter returning
        // null drops the app stylesheet while the runtime css/a.css stays.
        generator.setRuntimeLibFilter((context, request, libs, categorized) -> Arrays.asList("app/extra.js"));
        generator.setRuntimeCSSFilter((context, request, css) -> null);
        String page = print("/ctx/ui/main.clx", null, null);
        assertTrue(page.contains("<script src=\"app/extra.js\" defer></script><script src=\"main.clx.js\""));
        assertFalse(page.contains("app/lib.js"));
        assertFalse(page.contains("app/app.css"));
        assertTrue(page.contains("../css/a.css"));

        // A library filter returning null leaves the app's own libraries in place, and
        // app/extra.js, from the categorized list, stays out.
        generator.setRuntimeLibFilter((context, request, libs, categorized) -> null);
        page = print("/ctx/ui/main.clx", null, null);
        assertTrue(page.contains("<script src=\"app/lib.js\" defer></script>"));
        assertTrue(page.contains("<script src=\"app/mod.js\" type=\"module\" defer></script>"));
        assertFalse(page.contains("app/extra.js"));
    }
}
