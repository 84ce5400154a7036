/*
 * Renders a Spring-style model through JSONDataView and TSVDataView and checks the content type
 * and body each produces. setUp fills the model with a plain entry, a key with the BindingResult
 * prefix and the current Thread; only name reaches the output, so the other two are left out of
 * rendering. A view's metadata is written under _METADATA_ with success added, while a view given
 * its own map writes that map and ignores the model passed to render.
 */
package com.syrabex.spring;

import static org.junit.Assert.assertEquals;

import com.syrabex.XBConfigTest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class DataViewTest {
    /**
     * A LinkedHashMap keeps name first, so the expected JSON text matches key for key in order.
     */
    private Map<String, Object> model = new LinkedHashMap<String, Object>();
    private MockHttpServletResponse response = new MockHttpServletResponse();

    @Before
    public void setUp() {
        XBConfigTest.start();
        model.put("name", "Ann");
        model.put("org.springframework.validation.BindingResult.x", "hidden");
        model.put("thread", Thread.currentThread());
    }

    private String render(AbstractDataView view) throws Exception {
        view.render(model, new MockHttpServletRequest(), response);
        return response.getContentAsString();
    }

    @Test
    public void jsonViewRendersTheModelWithItsMetadata() throws Exception {
        String json = render(new JSONDataView(false, Collections.<String, Object>singletonMap("why", "x")));
        assertEquals("application/json; charset=utf-8", response.getContentType());
        assertEquals("{\"name\":\"Ann\",\"_METADATA_\":{\"why\":\"x\",\"success\":false}}", json);
    }

    @Test
    public void tsvViewRendersTheModelWithItsMetadata() throws Exception {
        String tsv = render(new TSVDataView(false, null));
        assertEquals("text/tab-separated-values; charset=utf-8", response.getContentType());
        // With null metadata the TSV metadata section still holds success:false.
        assertEquals("@d#name\tAnn\n@d#_METADATA_;CONTENT-TYPE=JSON\n{\"success\":false}\n", tsv);
    }

    @Test
    public void customModelIsRenderedAsItStands() throws Exception {
        // The constructor that takes a map renders that map in place of the model given to render.
        assertEquals("{\"only\":1}", render(new JSONDataView(Collections.<String, Object>singletonMap("only", 1))));
    }
}
