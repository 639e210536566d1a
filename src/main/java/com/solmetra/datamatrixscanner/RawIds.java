/*
 * Holds the beep sound's raw resource id, which BeepManager opens for playback.
 */
package com.solmetra.datamatrixscanner;

public final class RawIds {
	public static final int beepSoundId;
		
	static {
		beepSoundId = R.raw.beep;
	}
}
