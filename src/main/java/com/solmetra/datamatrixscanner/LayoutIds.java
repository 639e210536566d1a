/*
 * Holds the scanner screen's layout resource id, read once at class load.
 */
package com.solmetra.datamatrixscanner;

public final class LayoutIds {
	public static final int scannerLayoutId;
		
	static {
		scannerLayoutId = R.layout.scanner;
	}
}
