package com.syrabex.export;

/**
 * Keys of a cell's style map.
 */
public enum StyleName {
	FORMAT("format");

	private final String name;

	private StyleName(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
