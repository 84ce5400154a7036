/*
 * Drives ProtocolFilter with Spring mock requests and checks how it parses URL-encoded, JSON and
 * multipart bodies into a DataRequest, and how it writes what the application puts into the
 * DataResponse as JSON, gzip or TSV. The filter helper builds a new filter from the shared
 * filterConfig and runs it with a chain. That chain takes the DataRequest from the request
 * attribute com.syrabex.data_request, keeps it in dataRequest for the assertions, sets the entry
 * echo to the name parameter and then calls the given application chain. The body is written after
 * the chain returns, so whatever the application chain adds also lands in the output.
 */
package com.syrabex.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syrabex.XBConfigTest;
import com.syrabex.protocol.builder.TSVResponseBuilder;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.DataResponse;
import com.syrabex.protocol.data.DefaultBeanConvertor;
import com.syrabex.protocol.data.ParameterRow;
import com.syrabex.protocol.data.TSVEntry;
import com.syrabex.protocol.data.TSVMetadata;
import com.syrabex.protocol.data.UploadFile;
import com.syrabex.protocol.parser.RequestFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ProtocolFilterTest {
    /**
     * A test may add init parameters here before calling filter, as
     * requestFilterSeesTheRequestFirst does.
     */
    private MockFilterConfig filterConfig = new MockFilterConfig();
    /**
     * Set inside the chain by filter, so it holds a value only after a filter call.
     */
    private DataRequest dataRequest;

    @Before
    public void setUp() {
        XBConfigTest.start();
    }

    private static MockHttpServletRequest request(String contentType, String query, String body) throws IOException {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ctx/data/x");
        request.setContentType(contentType);
        request.addHeader("Content-Type", contentType);
        // The query string carries the name that the chain echoes; with a null query, name comes
        // from the body, as in the multipart test.
        request.setQueryString(query);
        request.setContent(body.getBytes("utf-8"));
        return request;
    }

    /** Runs the request through ProtocolFilter; the chain, standing for the application, answers "echo". */
    private MockHttpServletResponse filter(MockHttpServletRequest request, FilterChain application) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ProtocolFilter filter = new ProtocolFilter();
        filter.init(filterConfig);
        filter.doFilter(request, response, (req, res) -> {
            dataRequest = (DataRequest) req.getAttribute("com.syrabex.data_request");
            dataRequest.getResponse().setResponse("echo", dataRequest.getParameter("name"));
            application.doFilter(req, res);
        });
        return response;
    }

    private static final FilterChain NOTHING = (req, res) -> { };

    @Test
    public void urlEncodedRequestIsAnsweredAsJson() throws Exception {
        MockHttpServletRequest request = request("application/x-www-form-urlencoded; charset=UTF-8", "name=Ann",
                "a=1&a=2&_JSONOBJ_=%7B%22x%22%3A1%7D");
        // The application sets text/html, yet the response still comes out as JSON in UTF-8.
        MockHttpServletResponse response = filter(request, (req, res) -> res.setContentType("text/html"));
        assertArrayEquals(new String[] {"1", "2"}, dataRequest.getParameterValues("a"));
        assertEquals(1, dataRequest.getRequestObject().getInt("x"));
        assertEquals("application/json; charset=utf-8", response.getContentType());
        assertEquals("{\"echo\":\"Ann\"}", response.getContentAsString());
    }

    @Test
    public void jsonRequestGivesReqObjAndQueryParameters() throws Exception {
        // A JSON body gives the request object from its reqObj key, while name still comes from
        // the query string.
        MockHttpServletResponse response = filter(request("application/json", "name=Bob", "{\"reqObj\":{\"x\":2}}"), NOTHING);
        assertEquals(2, dataRequest.getRequestObject().getInt("x"));
        assertEquals("{\"echo\":\"Bob\"}", response.getContentAsString());
    }

    private static String multipart(String fileContent) {
        // The boundary is B, and the three parts are the name field, the _JSONOBJ_ request object
        // and a text file whose content is the argument.
        return "--B\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nCy\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"_JSONOBJ_\"\r\n\r\n{\"x\":3}\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + fileContent + "\r\n--B--\r\n";
    }

    @Test
    public void multipartRequestGivesFieldsFilesAndReqObjWithinTheLimits() throws Exception {
        // hello! is 6 bytes, under the max file size of 10 that XBConfigTest reads from the test
        // config, so the file is taken with size 6.
        MockHttpServletResponse response = filter(request("multipart/form-data; boundary=B", null, multipart("hello!")), NOTHING);
        assertEquals("{\"echo\":\"Cy\"}", response.getContentAsString());
        assertEquals(3, dataRequest.getRequestObject().getInt("x"));
        UploadFile file = dataRequest.getUploadFiles("file")[0];
        assertEquals("a.txt text/plain 6", file.getFileName() + " " + file.getContentType() + " " + file.getSize());
        assertEquals("hello!", new java.util.Scanner(file.getInputStream(), "utf-8").nextLine());
        try {
            // "past maxfilesize" is 16 characters, over the limit of 10, so the filter fails with
            // an IOException instead of passing the request on.
            filter(request("multipart/form-data; boundary=B", null, multipart("past maxfilesize")), NOTHING);
            fail("a file past maxfilesize was taken");
        } catch (IOException e) {
            // expected
        }
    }

    @Test
    public void requestFilterSeesTheRequestFirst() throws Exception {
        // The requestFilter init parameter names a RequestFilter class; QueryFilter's wrapper
        // replaces the query string, so the echoed name is Filtered instead of Ann.
        filterConfig.addInitParameter("requestFilter", QueryFilter.class.getName());
        MockHttpServletResponse response = filter(request("application/x-www-form-urlencoded", "name=Ann", ""), NOTHING);
        assertEquals("{\"echo\":\"Filtered\"}", response.getContentAsString());
    }

    /**
     * Created from its class name given as an init parameter; its wrapper answers getQueryString
     * with name=Filtered whatever the request held.
     */
    public static class QueryFilter implements RequestFilter {
        public HttpServletRequest filter(HttpServletRequest request) {
            return new HttpServletRequestWrapper(request) {
                public String getQueryString() {
                    return "name=Filtered";
                }
            };
        }
    }

    @Test
    public void compressedWhenTheClientAcceptsGzip() throws Exception {
        MockHttpServletRequest request = request("application/json", "name=Zed", "{}");
        // gzip is chosen even though it is not the first encoding listed.
        request.addHeader("Accept-Encoding", "deflate, gzip");
        MockHttpServletResponse response = filter(request, NOTHING);
        assertEquals("gzip", response.getHeader("Content-Encoding"));
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
        // The unzipped body is parsed and written out again by JSONObject, so the comparison does
        // not depend on whitespace.
        assertEquals("{\"echo\":\"Zed\"}", new JSONObject(new JSONTokener(new InputStreamReader(in, "utf-8"))).toString());
    }

    @Test
    public void tsvWhenTheApplicationSetsItsContentType() throws Exception {
        final Map<String, Object> row = new LinkedHashMap<String, Object>();
        // The text holds a tab, a newline and a backslash, which TSV writes escaped as \t, \n and
        // \\.
        row.put("text", "a\tb\nc\\d");
        // The Date is written in the yyyy-MM-dd form, which matches the type-handler dateformat
        // that XBConfigTest reads.
        row.put("day", new SimpleDateFormat("yyyyMMdd").parse("20240102"));
        MockHttpServletResponse response = filter(request("application/json", "name=Eve", "{}"), (req, res) -> {
            // Setting the TSV content type in the application switches the filter's output from
            // JSON to TSV.
            res.setContentType(TSVResponseBuilder.CONTENT_TYPE);
            // The null in the list produces no row line.
            dataRequest.getResponse().setResponse("rows", Arrays.asList(row, null));
            // setMetadata(false, ...) puts success:false after the given entries in the JSON
            // metadata section.
            dataRequest.getResponse().setMetadata(false, Collections.<String, Object>singletonMap("why", "x"));
        });
        assertEquals("text/tab-separated-values; charset=utf-8", response.getContentType());
        // Each entry opens with an @d# line. A scalar follows on that same line after a tab, and a
        // list of maps gives a header line of keys and then one line per row. Metadata comes as a
        // single JSON line.
        assertEquals("@d#echo\tEve\n@d#rows\ntext\tday\na\\tb\\nc\\\\d\t2024-01-02\n"
                + "@d#_METADATA_;CONTENT-TYPE=JSON\n{\"why\":\"x\",\"success\":false}\n", response.getContentAsString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // DataResponse can also write TSV straight to a stream: a TSVEntry opens a section, the
        // header line n is written once before the first map row, and finish ends the output.
        DataResponse stream = DataResponse.getInstance(TSVResponseBuilder.CONTENT_TYPE, out);
        stream.send(new TSVEntry("part"));
        stream.send(Collections.singletonMap("n", 1));
        stream.send(Collections.singletonMap("n", 2));
        stream.send(new TSVMetadata(Collections.<String, Object>singletonMap("total", 2)));
        stream.finish();
        assertEquals("@d#part\nn\n1\n2\n@d#_METADATA_;CONTENT-TYPE=JSON\n{\"total\":2}\n", out.toString("utf-8"));
    }

    @Test
    public void parameterRowsBecomeBeans() throws Exception {
        // ITEM_NAME and count are sent twice but unit-price and day only once, so there are two
        // rows, and the second row has no unit price or day.
        filter(request("application/x-www-form-urlencoded", null,
                "ITEM_NAME=a&ITEM_NAME=b&count=1&count=2&unit-price=1.50&day=2024-01-02"), NOTHING);
        // The convertor maps ITEM_NAME to setItemName and unit-price to setUnitPrice, and converts
        // the strings to Integer, BigDecimal and Date.
        DefaultBeanConvertor<Item> convertor = new DefaultBeanConvertor<Item>(Item.class);
        List<ParameterRow> rows = dataRequest.getParameterRows();
        assertEquals(2, rows.size());
        Item first = convertor.convert(rows.get(0));
        Item second = convertor.convert(rows.get(1));
        // 1.50 keeps its scale as a BigDecimal, so it equals new BigDecimal("1.50") but would not
        // equal one built from "1.5".
        assertEquals(Arrays.asList("a", 1, new BigDecimal("1.50"), new SimpleDateFormat("yyyyMMdd").parse("20240102")),
                Arrays.asList(first.itemName, first.count, first.unitPrice, first.day));
        assertEquals(Arrays.asList("b", 2, null, null), Arrays.asList(second.itemName, second.count, second.unitPrice, second.day));
    }

    /**
     * The convertor fills the bean only through its setters, and the test then reads the
     * package-private fields.
     */
    public static class Item {
        String itemName;
        Integer count;
        BigDecimal unitPrice;
        Date day;

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setUnitPrice(BigDecimal unitPrice) {
            this.unitPrice = unitPrice;
        }

        public void setDay(Date day) {
            this.day = day;
        }
    }
}
