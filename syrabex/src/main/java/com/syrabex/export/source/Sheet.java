/*
 * Holds one sheet's name, freeze pane, column styles and row groups. The lists are kept by
 * reference and returned unchanged, so a builder can create the Sheet first and fill its lists
 * afterwards. Name and freeze pane may be null.
 */
package com.syrabex.export.source;

import java.util.List;
import java.util.Map;

public class Sheet {

	private String name;
	private FreezePane freezePane;
	private List<Map<String, String>> colstyles;
	private List<RowGroup> rowgrouplist;

	public Sheet(String name, FreezePane freezePane, List<Map<String, String>> colstyles, 
			List<RowGroup> rowgrouplist) {
		this.name = name;
		this.freezePane = freezePane;
		this.colstyles = colstyles;
		this.rowgrouplist = rowgrouplist;
	}

	public String getName() {
		return name;
	}

	public FreezePane getFreezePane() {
		return freezePane;
	}

	public List<Map<String, String>> getColStyles() {
		return colstyles;
	}

	public List<RowGroup> getRowGroupList() {
		return rowgrouplist;
	}
}
