/*
 * Starts the library against the test web application under src/test/webapp with context path
 * /ctx, then checks that the configuration singleton holds the values of its exbuilder.json and of
 * the per-app env settings, and that I18N writes its vocabularies. start is shared by the other
 * test classes: it builds a mock servlet context, runs XBConfigListener.contextInitialized on it
 * and returns the context. XBConfig.getInstance is therefore read only after that call, and setUp
 * starts the library again before each test.
 */
package com.syrabex;

import static org.junit.Assert.assertEquals;

import com.syrabex.i18n.I18N;
import com.syrabex.servlet.XBConfigListener;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;

import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

public class XBConfigTest {
    private XBConfig config;

    /** Starts the library as a web application does, from the test exbuilder.json. */
    public static MockServletContext start() {
        // FileSystemResourceLoader resolves the base path src/test/webapp on the file system, so a
        // relative base is taken from the working directory the tests run in.
        MockServletContext context = new MockServletContext("src/test/webapp", new FileSystemResourceLoader());
        // /ctx is the context path that the other tests put in front of their request URIs, as in
        // /ctx/ui/ below.
        context.setContextPath("/ctx");
        new XBConfigListener().contextInitialized(new ServletContextEvent(context));
        return context;
    }

    @Before
    public void setUp() {
        start();
        config = XBConfig.getInstance();
    }

    @Test
    public void listenerReadsEveryKeyOfExbuilderJson() {
        List<String> deployPath = config.getDeployPath();
        // The check should not depend on the order in which the deploy paths come out, so the list
        // is sorted before comparing.
        Collections.sort(deployPath);
        assertEquals(Arrays.asList("cp", "ui", "web"), deployPath);
        assertEquals(false, config.isAllowCache());
        assertEquals("ko", config.getHtmlLang());
        assertEquals(DefaultPageTitleType.EMPTY, config.getDefaultPageTitle());
        assertEquals(Arrays.asList("lib/a.js", "lib/b.js"), config.getRuntimeLib());
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("async", "true");
        attributes.put("type", "module");
        // Index 1 is the second runtime library, lib/b.js, whose configuration carries async and
        // type; the attribute values come back as strings, so async reads "true".
        assertEquals(attributes, config.getRuntimeLibConfig().get(1).getAttrMap());
        assertEquals(Arrays.asList("css/a.css"), config.getRuntimeCSS());
        assertEquals(Collections.singletonMap("media", "print"), config.getRuntimeCSSConfig().get(0).getAttrMap());
        PageLoadingImageConfig image = config.getPageLoadingImageConfig();
        // Source, width and height are joined into one string so a single assertion checks all
        // three: 64 wide and 32 high.
        assertEquals("img/loading.gif 64x32", image.getSrc() + " " + image.getWidth() + "x" + image.getHeight());
        FileUploadConfig upload = config.getFileUploadConfig();
        assertEquals(1000, upload.getMaxBodySize());
        assertEquals(10, upload.getMaxFileSize());
        assertEquals("target", upload.getTempDir());
        assertEquals(5, upload.getThresholdSize());
        assertEquals("yyyy-MM-dd", config.getTypeHandlerConfig().getDateformat());
        assertEquals(true, config.isDataCompression());
    }

    @Test
    public void envJsonIsFoundUnderTheConfigBaseThenTheWebappThenTheClassPath() {
        // getClxConfig finds an app's env settings by its URI; both /ctx/ui/ with a trailing slash
        // and /ctx/ui without one reach a config.
        assertEquals(Arrays.asList("app/lib.js", "app/mod.js"), config.getClxConfig("/ctx/ui/").getRuntimeLib());
        assertEquals(Arrays.asList("app/extra.js"), config.getClxConfig("/ctx/ui").getCategorizedLib());
        assertEquals(Arrays.asList("app/web.js"), config.getClxConfig("/ctx/web").getRuntimeLib());
        assertEquals(Arrays.asList("app/classpath.js"), config.getClxConfig("/ctx/cp/").getRuntimeLib());
        // An app path with no env settings gives null rather than an empty config.
        assertEquals(null, config.getClxConfig("/ctx/none"));
    }

    @Test
    public void i18nWritesItsVocabulariesAsScriptAndJson() throws Exception {
        I18N i18n = new I18N();
        i18n.set("en", Collections.singletonMap("ok", "OK"));
        StringWriter script = new StringWriter();
        // writeScript gives one setLocaleData call per vocabulary, followed by the line that sets
        // the current language; writeJSON gives the vocabularies keyed by language.
        i18n.writeScript(script);
        assertEquals("cpr.I18N.INSTANCE.setLocaleData(\"en\", {\"ok\":\"OK\"});\n"
                + "cpr.I18N.INSTANCE.currentLanguage = \"ko\";", script.toString());
        StringWriter json = new StringWriter();
        i18n.writeJSON(json);
        assertEquals("{\"en\":{\"ok\":\"OK\"}}", json.toString());
    }
}
