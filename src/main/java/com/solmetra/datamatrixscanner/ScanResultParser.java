package com.solmetra.datamatrixscanner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanResultParser {
	public static ScanResult parse(String text) {
		// Case-insensitive, and find() allows text before "PVT". For example,
		// "PVT1-C1234567-LA-PB-Q-D5-A6-S7-V8" gives caseId 1234567 and partCode "Q". The C field
		// needs at least 7 characters.
		Pattern p = Pattern.compile("(?i)PVT(.*?)-C(.{7,}?)-L(.*?)-P(.*?)-(.*?)-D(.*?)-A(.*?)-S(.*?)-V(.*?)$");
		Matcher m = p.matcher(text);
		
		if (m.find()) {
			ScanResult result = new ScanResult();
			try {
				result.pvtPrefix = m.group(1);
				result.caseId = Integer.parseInt(m.group(2));
				result.lineCode = m.group(3);
				result.pCode = m.group(4);
				result.partCode = m.group(5);
				result.defendantId = Integer.parseInt(m.group(6));
				result.addressId = Integer.parseInt(m.group(7));
				result.statusId = Integer.parseInt(m.group(8));
				result.vValue = m.group(9);
			} catch (NumberFormatException e) {
				// numeric fields that aren't numbers mean the code can't be parsed
				return null;
			}
			return result;
		} else {
			return null;
		}
	}
}
