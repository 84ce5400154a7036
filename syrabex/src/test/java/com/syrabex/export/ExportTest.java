/*
 * Exercises the export data sources: JSON request bodies turned into sheets by
 * JSONDataSourceBuilder, either fully parsed with build or read sheet by sheet with buildStream;
 * the stream constructor of JSONDataSource; the hand-built CustomDataSource; and FontFinder's
 * lookup of fonts already held by POI workbooks. A source works like a cursor: next moves to the
 * following sheet and returns false past the last, and getName and the other sheet getters speak
 * of the current sheet. SHEET is one sheet as JSON with its name left as %s, REQOBJ is two such
 * sheets named A and B plus metadata, and assertSheet checks every value SHEET sets.
 */
package com.syrabex.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrabex.XBConfigTest;
import com.syrabex.export.excel.FontFinder;
import com.syrabex.export.source.CustomDataSource;
import com.syrabex.export.source.DataCell;
import com.syrabex.export.source.DataCellStyle;
import com.syrabex.export.source.DataSource;
import com.syrabex.export.source.JSONDataSource;
import com.syrabex.export.source.JSONDataSourceBuilder;
import com.syrabex.export.source.Metadata;
import com.syrabex.export.source.RowGroup;
import com.syrabex.export.source.Sheet;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ExportTest {
    /**
     * The number style has a format padded with spaces and a bold flag, and the date style has
     * rowspan 3 and an explicit column index 5; the second data row ends in a JSON null.
     */
    private static final String SHEET = "{\"name\":\"%s\",\"freezepane\":{\"colsplit\":1,\"rowsplit\":2},"
            + "\"rowgroups\":[{\"style\":[{\"type\":\"number\",\"colspan\":2,\"format\":\" #,##0 \",\"style\":{\"bold\":true}},"
            + "{\"type\":\"date\",\"rowspan\":3,\"colindex\":5}],\"data\":[[1,\"2024\"],[2,null]]}],"
            + "\"cols\":[{\"width\":100}]}";
    /**
     * The password, the landscape orientation and wrapLineBreak are the values assertMetadata
     * expects.
     */
    private static final String REQOBJ = "{\"metadata\":{\"password\":\"pw\",\"printPageOrientation\":\"landscape\","
            + "\"wrapLineBreak\":true},\"sheets\":[" + String.format(SHEET, "A") + "," + String.format(SHEET, "B") + "]}";

    @Before
    public void setUp() {
        XBConfigTest.start();
    }

    private static MockHttpServletRequest request(String contentType, String body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ctx/export");
        request.addHeader("Content-Type", contentType);
        request.setContentType(contentType);
        request.setContent(body.getBytes("utf-8"));
        return request;
    }

    /** Checks the sheet that the source stands on, as SHEET writes it. */
    private static void assertSheet(String name, DataSource source) {
        assertEquals(name, source.getName());
        assertEquals(1, source.getFreezePane().getColSplit());
        assertEquals(2, source.getFreezePane().getRowSplit());
        // Column styles come back as string maps, so the JSON width 100 reads as "100".
        assertEquals(Collections.singletonMap("width", "100"), source.getColumnStyles().get(0));
        RowGroup group = source.iterator().next();
        // The count is 2, matching both the two style entries and the two values in each data row.
        assertEquals(2, group.getCellCount());
        DataCellStyle number = group.getStyle(0);
        DataCellStyle date = group.getStyle(1);
        assertEquals(DataCellStyle.DATATYPE.NUMBER, number.getType());
        // The number style has colspan 2, the default rowspan 1 and the default column index 0, so
        // it reads "2x1 0"; the date style below keeps colspan 1, rowspan 3 and index 5 as given.
        assertEquals("2x1 0", number.getSize().getColspan() + "x" + number.getSize().getRowspan() + " " + number.getColIndex());
        // The format is trimmed: " #,##0 " in SHEET comes back as "#,##0".
        assertEquals("#,##0", number.getStyle().get(StyleName.FORMAT.toString()));
        // A JSON true in the style map reads back as the string "true".
        assertEquals("true", number.getStyle().get("bold"));
        assertEquals(DataCellStyle.DATATYPE.DATE, date.getType());
        assertEquals("1x3 5", date.getSize().getColspan() + "x" + date.getSize().getRowspan() + " " + date.getColIndex());
        // Asking for a style past the two that were given yields a STRING-typed style rather than
        // an error.
        assertEquals(DataCellStyle.DATATYPE.STRING, group.getStyle(2).getType());
        List<Object> values = new ArrayList<Object>();
        for (List<DataCell> row : group) {
            for (DataCell cell : row) {
                values.add(cell.getValue());
            }
        }
        // Values keep their JSON types: numbers come back as Integer and text as String, and a
        // JSON null is org.json's NULL object, not Java null.
        assertEquals(Arrays.asList(1, "2024", 2, org.json.JSONObject.NULL), values);
    }

    /** Walks a request of three sheets, the first and last unnamed, as the given source reads it. */
    private static void assertUnnamedSheetsAreNumbered(DataSource source) {
        // The numbering counts every sheet, named or not, so the third unnamed sheet becomes
        // Export3 and not Export2.
        for (String name : Arrays.asList("Export1", "B", "Export3")) {
            assertTrue(source.next());
            assertEquals(name, source.getName());
        }
        assertFalse(source.next());
    }

    /**
     * Three sheets with no data at all; only the second has a name.
     */
    private static final String UNNAMED = "{\"reqObj\":{\"sheets\":[{},{\"name\":\"B\"},{}]}}";

    private static void assertMetadata(Metadata metadata) {
        assertArrayEquals("pw".toCharArray(), metadata.getPassword());
        assertEquals(Metadata.PageOrientation.LANDSCAPE, metadata.getPrintPageOrientation());
        assertTrue(metadata.isWrapLineBreak());
    }

    @Test
    public void buildGivesTheSheetsOfAJsonOrUrlEncodedRequest() throws Exception {
        // A JSON body holds the request object under reqObj; the second argument is the prefix
        // used to name unnamed sheets.
        JSONDataSource source = JSONDataSourceBuilder.build(request("application/json", "{\"reqObj\":" + REQOBJ + "}"), "Export");
        assertMetadata(source.getMetadata());
        assertTrue(source.next());
        assertSheet("A", source);
        assertTrue(source.next());
        assertSheet("B", source);
        assertFalse(source.next());
        // previous gives A, so the failed next did not move the cursor off B.
        assertTrue(source.previous());
        assertEquals("A", source.getName());

        String oneSheet = URLEncoder.encode(String.format(SHEET, "C"), "utf-8");
        // A form body carries a single sheet, URL-encoded under _JSONOBJ_ rather than inside a
        // reqObj, and such a request has no metadata.
        source = JSONDataSourceBuilder.build(request("application/x-www-form-urlencoded", "_JSONOBJ_=" + oneSheet), "Export");
        assertNull(source.getMetadata());
        assertTrue(source.next());
        assertSheet("C", source);
        assertFalse(source.next());

        assertUnnamedSheetsAreNumbered(JSONDataSourceBuilder.build(request("application/json", UNNAMED), "Export"));
    }

    @Test
    public void buildStreamGivesOneSheetPerNext() throws Exception {
        // buildStream uses the top-level reqObj and passes over the reqObj nested inside the other
        // array, whose value is only the number 2.
        DataSource source = JSONDataSourceBuilder.buildStream(request("application/json",
                "{\"other\":[1,{\"reqObj\":2}], \"reqObj\":" + REQOBJ + "}"), "Export");
        assertMetadata(source.getMetadata());
        assertTrue(source.next());
        assertSheet("A", source);
        // A streamed source reads forward only: previous returns false even after a sheet has been
        // read.
        assertFalse(source.previous());
        assertTrue(source.next());
        assertSheet("B", source);
        assertFalse(source.next());

        // A reqObj that is a single sheet, rather than an object with sheets, is read as that one
        // sheet.
        source = JSONDataSourceBuilder.buildStream(request("application/json", "{\"reqObj\":" + String.format(SHEET, "C") + "}"), "Export");
        assertTrue(source.next());
        assertSheet("C", source);
        assertFalse(source.next());

        assertUnnamedSheetsAreNumbered(JSONDataSourceBuilder.buildStream(request("application/json", UNNAMED), "Export"));

        // With no reqObj key in the body, buildStream gives null rather than an empty source.
        assertNull(JSONDataSourceBuilder.buildStream(request("application/json", "{\"other\":1}"), "Export"));
    }

    @Test
    public void jsonDataSourceReadsAStream() throws Exception {
        // This constructor takes the request object itself, not one wrapped in reqObj.
        JSONDataSource source = new JSONDataSource("Export", new ByteArrayInputStream(REQOBJ.getBytes("utf-8")));
        assertMetadata(source.getMetadata());
        assertTrue(source.next());
        assertSheet("A", source);
    }

    @Test
    public void customDataSourceWalksItsSheetsAndNamesAnUnnamedOne() {
        CustomDataSource source = new CustomDataSource("Export");
        source.addSheet(new Sheet(null, null, null, new ArrayList<RowGroup>()));
        source.addSheet(new Sheet("B", null, null, new ArrayList<RowGroup>()));
        // Before the first next there is no current sheet, so the name is null.
        assertNull(source.getName());
        assertTrue(source.next());
        assertEquals("Export1", source.getName());
        assertTrue(source.next());
        assertEquals("B", source.getName());
        assertFalse(source.next());
        // previous from B goes back to the first sheet, which keeps the generated name Export1.
        assertTrue(source.previous());
        assertEquals("Export1", source.getName());
        // previous from the first sheet returns false.
        assertFalse(source.previous());
    }

    @Test
    public void fontFinderFindsAFontTheWorkbookHolds() throws Exception {
        // Each check runs once on an XLSX workbook and once on an XLS workbook, and each workbook
        // is closed at the end of its turn.
        for (Workbook workbook : Arrays.asList(new XSSFWorkbook(), new HSSFWorkbook())) {
            Font font = workbook.createFont();
            font.setBold(true);
            font.setFontHeight((short) 240);
            font.setFontName("Arial");
            if (workbook instanceof XSSFWorkbook) {
                // The font just created is found by bold, height 240 and name Arial; the same call
                // with the sixth argument set to true finds nothing, since the workbook holds no
                // such font.
                assertEquals(font, FontFinder.lookForXSSFFont(workbook, true, null, (short) 240, "Arial", false, false, Font.SS_NONE, Font.U_NONE));
                assertNull(FontFinder.lookForXSSFFont(workbook, true, null, (short) 240, "Arial", true, false, Font.SS_NONE, Font.U_NONE));
            } else {
                // The HSSF lookup matches on a color index, so the font is made red and searched
                // by that index; the XSSF lookup above is passed null for color.
                font.setColor(Font.COLOR_RED);
                assertEquals(font, FontFinder.lookForHSSFFont(workbook, true, Font.COLOR_RED, (short) 240, "Arial", false, false, Font.SS_NONE, Font.U_NONE));
                assertNull(FontFinder.lookForHSSFFont(workbook, true, Font.COLOR_RED, (short) 240, "Arial", true, false, Font.SS_NONE, Font.U_NONE));
            }
            workbook.close();
        }
    }
}
