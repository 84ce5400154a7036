/*
 * Describes how one cell of a row group is typed, sized, placed and styled. Every value is set
 * once by the constructor and read through getters. The style map is handed out as is, so changes
 * made to it through getStyle reach this object.
 */
package com.syrabex.export.source;

import com.syrabex.export.StyleName;

import java.util.HashMap;
import java.util.Map;

public class DataCellStyle {
	public enum DATATYPE {
		STRING, NUMBER, DATE, BOOLEAN, FORMULA
	};

	private DataCellSize cellSize;
	private int rowindex;
	private int colindex;
	private boolean autoRowHeight;
	private Map<String, String> style = new HashMap<String, String>();
	private DATATYPE type;
	private String formula;

	public DataCellStyle(DATATYPE type, DataCellSize cellSize, int rowindex,
			int colindex, boolean autoRowHeight, String format, String formula, Map<String, String> style) {
		this.type = type;
		this.cellSize = cellSize;
		this.rowindex = rowindex;
		this.colindex = colindex;
		this.autoRowHeight = autoRowHeight;
		this.formula = formula;
		this.style = style;
		// A non-blank format is trimmed and put into the given style map under the FORMAT key, so
		// the caller's map changes and must not be null in that case; a null or all-whitespace
		// format leaves the map untouched.
		if (format != null) {
			format = format.trim();
			if (!"".equals(format)) {
				style.put(StyleName.FORMAT.toString(), format);		
			}
		}
	}

	public DATATYPE getType() {
		return type;
	}

	public int getRowIndex() {
		return rowindex;
	}

	public int getColIndex() {
		return colindex;
	}

	public boolean isAutoRowHeight() {
		return autoRowHeight;
	}

	public DataCellSize getSize() {
		return cellSize;
	}

	public String getFormula() {
		return formula;
	}

	public Map<String, String> getStyle() {
		return style;
	}
}
