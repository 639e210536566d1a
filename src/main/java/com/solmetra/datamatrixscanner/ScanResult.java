/*
 * Holds one parsed scan and is Parcelable so it can travel as an intent extra from the scanner
 * screen to its listener.
 */
package com.solmetra.datamatrixscanner;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanResult implements Parcelable {
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one order without the
	 * other shifts every later field.
	 */
	public static final Parcelable.Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
		@Override
		public ScanResult createFromParcel(Parcel src) {
			ScanResult result = new ScanResult();
			result.pvtPrefix = src.readString();
			result.caseId = src.readInt();
			result.lineCode = src.readString();
			result.pCode = src.readString();
			result.partCode = src.readString();
			result.defendantId = src.readInt();
			result.addressId = src.readInt();
			result.statusId = src.readInt();
			result.vValue = src.readString();
			return result;
		}
		
		@Override
		public ScanResult[] newArray(int size) {
			return new ScanResult[size];
		}
	};
	
	/**
	 * Public mutable fields filled by ScanResultParser; the int fields stay 0 when never set.
	 */
	public String pvtPrefix;
	public int caseId;
	public String lineCode;
	public String pCode;
	public String partCode;
	public int defendantId;
	public int addressId;
	public int statusId;
	public String vValue;
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pvtPrefix);
		dest.writeInt(caseId);
		dest.writeString(lineCode);
		dest.writeString(pCode);
		dest.writeString(partCode);
		dest.writeInt(defendantId);
		dest.writeInt(addressId);
		dest.writeInt(statusId);
		dest.writeString(vValue);
	}
}
