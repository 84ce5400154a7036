/*
 * A plain holder with no checks: each setter stores its argument as given and each getter returns
 * it, so the password array is the caller's own array, not a copy.
 */
package com.syrabex.export.source;

/**
 * Settings of a whole export: its password, print orientation and whether line breaks wrap.
 */
public class Metadata {
	public enum PageOrientation {
		PORTRAIT, LANDSCAPE
	}

	/**
	 * null until set; a caller that clears this array also clears the stored password.
	 */
	private char[] password;
	/**
	 * null until set, since no default orientation is chosen here.
	 */
	private PageOrientation printPageOrientation;
	private boolean wrapLineBreak;

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public PageOrientation getPrintPageOrientation() {
		return printPageOrientation;
	}

	public void setPrintPageOrientation(PageOrientation printPageOrientation) {
		this.printPageOrientation = printPageOrientation;
	}

	public boolean isWrapLineBreak() {
		return wrapLineBreak;
	}

	public void setWrapLineBreak(boolean wrapLineBreak) {
		this.wrapLineBreak = wrapLineBreak;
	}
}
