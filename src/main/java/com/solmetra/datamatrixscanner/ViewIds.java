/*
 * Holds the scanner layout's view ids, resolved once at class load for the activity's findViewById
 * lookups.
 */
package com.solmetra.datamatrixscanner;

public final class ViewIds {
	public static final int cancelButtonId;
	public static final int flashButtonId;
	public static final int manualButtonId;
	public static final int previewContainerId;
		
	static {
		cancelButtonId = R.id.buttonCancel;
		flashButtonId = R.id.buttonFlash;
		manualButtonId = R.id.buttonManual;
		previewContainerId = R.id.previewContainer;
	}
}
