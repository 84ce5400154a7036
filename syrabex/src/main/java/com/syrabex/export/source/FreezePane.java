/*
 * Holds the column and row split of a sheet's frozen pane, both fixed at construction.
 */
package com.syrabex.export.source;

public class FreezePane {
	private int colSplit;
	private int rowSplit;

	public FreezePane(int colSplit, int rowSplit) {
		this.colSplit = colSplit;
		this.rowSplit = rowSplit;
	}

	public int getColSplit() {
		return colSplit;
	}

	public int getRowSplit() {
		return rowSplit;
	}
}
