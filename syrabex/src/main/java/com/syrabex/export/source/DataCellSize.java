package com.syrabex.export.source;

/**
 * How many columns and rows a cell spans.
 */
public class DataCellSize {
	public static final DataCellSize DEFAULT = new DataCellSize(1, 1);

	private int colspan;
	private int rowspan;

	public DataCellSize(int colspan, int rowspan) {
		this.colspan = colspan;
		this.rowspan = rowspan;
	}

	public int getColspan() {
		return colspan;
	}

	public int getRowspan() {
		return rowspan;
	}
}
