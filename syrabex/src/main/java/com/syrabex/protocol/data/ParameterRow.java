package com.syrabex.protocol.data;

/**
 * One row of submitted parameters: the i-th value of each parameter.
 */
public interface ParameterRow {
	public String[] getColumnNames();

	public String getValue(String columnName);
}
