package com.syrabex.protocol.data;

/**
 * A section header sent on its own to a TSV response; the rows sent after it form a new table.
 */
public class TSVEntry {
	private String name;

	public TSVEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
