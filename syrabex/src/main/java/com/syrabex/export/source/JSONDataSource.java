/*
 * Builds the sheets of an export from JSON given as a string, a JSONObject or a UTF-8 stream, and
 * exposes them through the same cursor protocol as other data sources. Each constructor funnels
 * into init(JSONObject), which reads optional metadata and then either a "sheets" array or the
 * whole object as one sheet. parseSheet turns each sheet's freeze pane, row groups, cell styles,
 * data rows and column styles into Sheet, RowGroupImpl and DataCellStyle objects. After
 * construction the cursor starts before the first sheet, so next() must be called before the
 * per-sheet getters return anything but null.
 */
package com.syrabex.export.source;

import com.syrabex.export.StyleHelper;
import com.syrabex.export.source.DataCellStyle.DATATYPE;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.syrabex.util.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONDataSource implements DataSource {

    private Metadata              metadata;
    private String                defaultName;
    private List<Sheet>           sheets;
    /**
     * -1 means before the first sheet; next() moves to index 0 on its first call.
     */
    private int                sheetIdx = -1;

    public JSONDataSource(String jsonString) {
        init(jsonString);
    }

    public JSONDataSource(String name, String jsonString) {
        // A null name leaves defaultName unset, and getName then uses that field for unnamed
        // sheets.
        if (name != null) defaultName = name;
        init(jsonString);
    }

    public JSONDataSource(JSONObject jsonObject) {
        init(jsonObject);
    }

    public JSONDataSource(String name, JSONObject jsonObject) {
        if (name != null) defaultName = name;
        init(jsonObject);
    }

    public JSONDataSource(InputStream inputStream) throws IOException {
        init(inputStream);
    }

    public JSONDataSource(String name, InputStream inputStream) throws IOException {
        if (name != null) defaultName = name;
        init(inputStream);
    }

    public boolean next() {
        // move to next element from the sheets arraylist
        if (sheets.size() <= sheetIdx + 1) return false;
        sheetIdx++;
        return true;
    }

    public boolean previous() {
        int presheetIdx = sheetIdx - 1;
        if (0 > presheetIdx || presheetIdx >= sheets.size()) return false;
        sheetIdx = presheetIdx;
        return true;
    }
    
    private boolean hasSheet() {
    	if (sheetIdx < 0 || sheetIdx >= sheets.size())
    		return false;
    	return true;
    }
    
    public Metadata getMetadata() {
        return metadata;
    }

    public String getName() {
    	if (hasSheet()) {
        Sheet sheet = sheets.get(sheetIdx);
        String name = sheet.getName();
	    // Unnamed sheets are named by position, e.g. default "Report" and index 0 give "Report1".
	    return name == null ? defaultName + (sheetIdx + 1) : name;
    	}
    	return null;
    }

    public FreezePane getFreezePane() {
    	if (hasSheet()) {
        Sheet sheet = sheets.get(sheetIdx);
	    return sheet.getFreezePane();
      	}
      	return null;
    }

    public List<Map<String, String>> getColumnStyles() {
    	if (hasSheet()) {
        Sheet sheet = sheets.get(sheetIdx);
	    return sheet.getColStyles();
      	}
      	return null;
    }

    public Iterator<RowGroup> iterator() {
    	if (hasSheet()) {
        Sheet sheet = sheets.get(sheetIdx);
	    return sheet.getRowGroupList().iterator();
      	}
      	return null;
    }

    private void init(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        init(jsonObject);
    }

    private void init(InputStream inputStream) throws IOException {
      JSONObject jsonObject = null;
      try {
        // The stream is decoded as UTF-8, and the tokener reads from it as the JSONObject is
        // parsed.
        JSONTokener tokener = new JSONTokener(new InputStreamReader(inputStream, "utf-8"));
        jsonObject = new JSONObject(tokener);
      } finally {
    	  try {
    		  // The stream is closed in the finally block, whether or not parsing succeeded; an
    		  // IOException from close is ignored, while a parse exception still propagates.
    		  inputStream.close();
    		  inputStream = null;
    	  } catch (IOException e) {}
      }

      init(jsonObject);
    }

    /**
     * Maps the JSON "type" string to DATATYPE, ignoring case: null, "string" and any unknown value
     * give STRING, "number" and "decimal" both give NUMBER, and "date" and "formula" map to their
     * own values. No string maps to BOOLEAN.
     */
    private DATATYPE convertDataType(String type) {
    	DATATYPE eType = null;
    	if (type == null || "string".equalsIgnoreCase(type))
    		eType = DATATYPE.STRING;
    	else if ("number".equalsIgnoreCase(type))
    		eType = DATATYPE.NUMBER;
    	else if ("date".equalsIgnoreCase(type))
    		eType = DATATYPE.DATE;
    	else if ("decimal".equalsIgnoreCase(type))
    		eType = DATATYPE.NUMBER;
    	else if ("formula".equalsIgnoreCase(type))
    		eType = DATATYPE.FORMULA;
    	else eType = DATATYPE.STRING;
		return eType;
	}

    private void init(JSONObject jsonObject) {
        // The sheet list is created before the null check, so a null object leaves an empty list
        // rather than a null field.
        this.sheets = new ArrayList<Sheet>();

        if (jsonObject == null) return;

        // Create metadata
        JSONObject metadata = jsonObject.optJSONObject("metadata");
        if (metadata != null) {
            String password = metadata.optString("password", null);
            String printPageOrientation = metadata.optString("printPageOrientation", null);
            boolean wrapLineBreak = metadata.optBoolean("wrapLineBreak", false);
            // A Metadata object is created only when at least one of password,
            // printPageOrientation or a true wrapLineBreak is present; otherwise metadata stays
            // null.
            boolean setMetadata = false;
            if (password != null) setMetadata = true;
            if (printPageOrientation != null) setMetadata = true;
            if (wrapLineBreak) setMetadata = true;

            if (setMetadata) {
                Metadata dataSourceMetadata = new Metadata();
                if (password != null) {
                    dataSourceMetadata.setPassword(password.toCharArray());
                }
                if (printPageOrientation != null) {
                    // Only "PORTRAIT" and "LANDSCAPE" are recognised, ignoring case; any other
                    // value leaves the orientation unset.
                    if ("PORTRAIT".equalsIgnoreCase(printPageOrientation))
                        dataSourceMetadata.setPrintPageOrientation(Metadata.PageOrientation.PORTRAIT);
                    else if ("LANDSCAPE".equalsIgnoreCase(printPageOrientation))
                        dataSourceMetadata.setPrintPageOrientation(Metadata.PageOrientation.LANDSCAPE);
                }

                dataSourceMetadata.setWrapLineBreak(wrapLineBreak);
                this.metadata = dataSourceMetadata;
            }
        }

        // Create sheets
        JSONArray sheets = jsonObject.optJSONArray("sheets");
        // With a "sheets" array, each object element becomes a sheet and non-object elements are
        // skipped; without one, the whole top-level object is read as a single sheet.
        if (sheets != null) {
            for (int i = 0; i < sheets.length(); i++) {
                JSONObject sheetObject = sheets.optJSONObject(i);
                if (sheetObject != null) {
                    Sheet sheet = parseSheet(sheetObject);
                    this.sheets.add(sheet);
                }
            }
        } else {
            Sheet sheet = parseSheet(jsonObject);
            this.sheets.add(sheet);
        }
    }

    private Sheet parseSheet(JSONObject jsonObject) {
        List<RowGroup> rowgrouplist = new ArrayList<RowGroup>();
    	List<Map<String, String>> colstyles =  new ArrayList<Map<String, String>>();
    	// The sheet name stays null when absent, so getName falls back to the positional default.
    	String name = jsonObject.optString("name", null);
    	
        // create freezepane
    	FreezePane freezePaneConfig = null;
        JSONObject freezePane = jsonObject.optJSONObject("freezepane");
        if (freezePane != null) {
        	// Both split values default to 0 when the freeze-pane object omits them.
        	freezePaneConfig = new FreezePane(freezePane.optInt("colsplit", 0), 
        	          freezePane.optInt("rowsplit", 0));
        }
        // The Sheet is built around the empty lists now and keeps them by reference, so the row
        // groups and column styles added below become visible through it.
        Sheet sheet = new Sheet(name, freezePaneConfig, colstyles, rowgrouplist);
        
        // retrieve all row groups
        JSONArray rowgroups = jsonObject.optJSONArray("rowgroups");
        // A sheet with no "rowgroups" array returns here, so its "cols" array is not read.
        if (rowgroups == null) return sheet;
        
        int rowgroupcount = rowgroups.length();
        for (int i = 0; i < rowgroupcount; i++) {
			List<DataCellStyle> style = new ArrayList<DataCellStyle>();
			List<List<DataCell>> data = new ArrayList<List<DataCell>>();

        	// The group is added before its JSON entry is checked, so a non-object entry still
        	// yields an empty row group and group positions stay aligned with array indexes.
        	RowGroup rowGroup = new RowGroupImpl(style, data);
          	rowgrouplist.add(rowGroup);
          	
          	JSONObject rowgroup = rowgroups.optJSONObject(i);
          	if (rowgroup != null) {
                // retrieve each style of the row group
			    JSONArray groupStyles = rowgroup.optJSONArray("style");
			    if (groupStyles != null) {
					int groupStyleCount = groupStyles.length();
		            for (int j = 0; j < groupStyleCount; j++) {
				      	// getJSONObject throws if a style entry is not an object, which aborts the
				      	// whole parse.
				      	JSONObject groupStyle = groupStyles.getJSONObject(j);			    

		                // remove() reads each key and also deletes it from the input JSON, so the
		                // caller's object changes.
		                String type = DataConverter.toString(groupStyle.remove("type"));
		            	DATATYPE etype = convertDataType(type);

		            	// Span values default to 1; note that DataCellSize takes colspan first,
		            	// then rowspan.
		            	int rowspan = DataConverter.toInt(groupStyle.remove("rowspan"), 1);
		            	int colspan = DataConverter.toInt(groupStyle.remove("colspan"), 1);
		            	DataCellSize cellSize = new DataCellSize(colspan, rowspan);
		            	
		            	int rowindex = DataConverter.toInt(groupStyle.remove("rowindex"), 0);
		            	// A missing colindex defaults to the entry's position j, so style entries
		            	// listed in column order need no explicit index; rowindex defaults to 0.
		            	int colindex = DataConverter.toInt(groupStyle.remove("colindex"), j);
		        		boolean autoRowHeight = DataConverter.toBoolean(groupStyle.remove("autorowheight"));
		            	String format = DataConverter.toString(groupStyle.remove("format"));
		            	String formula = DataConverter.toString(groupStyle.remove("formula"));
		            	
		            	Map<String, String> groupCellStyle = null;
		            	// retrieve all style into one map. Each map represent a column of one row group
		                JSONObject styleObject = groupStyle.optJSONObject("style");
		                if (styleObject != null) {
		                    groupCellStyle = StyleHelper.parseJSONObject2Map(styleObject);
		                }
		                else
		                	groupCellStyle = new HashMap<String, String>();
		            	style.add(new DataCellStyle(etype, cellSize, rowindex, colindex, autoRowHeight, format, formula, groupCellStyle));
		            }
			    }
			    
			    JSONArray groupDatas = rowgroup.optJSONArray("data");
			    if (groupDatas != null) {
					int groupDataCount = groupDatas.length();		    
			        for (int j = 0; j < groupDataCount; j++) {
			        	JSONArray jsonRowData = groupDatas.optJSONArray(j);
			            List<DataCell> dataCellRowData = new ArrayList<DataCell>();
						// An entry that is not an array gives an empty row.
						if (jsonRowData != null)
						for (Object value : jsonRowData) {
				        	// Each raw JSON value in the row is wrapped as-is in a DataCell,
				        	// keeping its order within the row.
				        	DataCell dataCell = new DataCell(value);	
				        	dataCellRowData.add(dataCell);
			        	}
			        	
			        	data.add(dataCellRowData);
			        }
			    }
          	}
        }

        // retrieve all column styles
        JSONArray cols = jsonObject.optJSONArray("cols");
        if (cols == null) return sheet;
        int colCount = cols.length();
        for (int i = 0; i < colCount; i++) {
			JSONObject colStyle = cols.optJSONObject(i);
        	// Each entry of "cols" becomes one column's style map, kept in array order so position
        	// i styles column i.
        	Map<String, String> col = StyleHelper.parseJSONObject2Map(colStyle);
        	colstyles.add(col);
        }

        return sheet;
    }

    /**
     * Row group backed by the style and data lists filled during parsing. The cell count comes
     * from the style list, not from the data rows.
     */
    static class RowGroupImpl implements RowGroup {
        private List<DataCellStyle>      style = null;
        private List<List<DataCell>>  data = null;

        public RowGroupImpl(List<DataCellStyle> style, List<List<DataCell>> data) {
            this.style = style;
            this.data = data;
        }

        public int getCellCount() {
            return style.size();
        }

        public List<DataCellStyle> getStyles() {
            // Callers get a read-only view, so they cannot add or remove styles through it.
            return Collections.unmodifiableList(style);
        }

        public DataCellStyle getStyle(int cellIndex) {
            // An index beyond the style list gets a default style rather than an exception.
            if (style == null || style.size() <= cellIndex)
                return createDefault(cellIndex);
            return style.get(cellIndex);
        }

        public Iterator<List<DataCell>> iterator() {
            return data.iterator();
        }

    	private DataCellStyle createDefault(int index) {
    		// The default is a STRING cell of DEFAULT size at row 0, in column index, with no
    		// format or formula and an empty style map.
    		return new DataCellStyle(DataCellStyle.DATATYPE.STRING, DataCellSize.DEFAULT, 0, index, false, null, null, new HashMap<String, String>());
    	}
    }
}
