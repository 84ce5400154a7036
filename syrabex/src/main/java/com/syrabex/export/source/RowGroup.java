package com.syrabex.export.source;

import java.util.List;

/**
 * Rows that share one list of cell styles.
 */
public interface RowGroup extends Iterable<List<DataCell>> {
	public int getCellCount();

	public List<DataCellStyle> getStyles();

	public DataCellStyle getStyle(int cellIndex);
}
