package com.syrabex.export.source;

import java.util.List;
import java.util.Map;

/**
 * The sheets of an export, walked with next() and previous(); the getters and the iterator over
 * row groups speak of the current sheet.
 */
public interface DataSource extends Iterable<RowGroup> {
	public boolean next();

	public boolean previous();

	public Metadata getMetadata();

	public String getName();

	public FreezePane getFreezePane();

	public List<Map<String, String>> getColumnStyles();
}
