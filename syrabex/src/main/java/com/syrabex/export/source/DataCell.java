/*
 * Holds one value, set in the constructor and read through getValue.
 */
package com.syrabex.export.source;

public class DataCell {
	private Object value;

	public DataCell(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
