/*
 * Checks ScanResultParser.parse on a hyphen-separated code. The expected values show each tagged
 * segment losing its tag letter, with W kept whole as partCode. A C segment that is not a number
 * makes the whole parse return null.
 */
package com.solmetra.datamatrixscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanResultParserTest {
	@Test
	public void goodCodeGivesItsFields() {
		// Text before PVT is ignored, as the leading xx shows.
		ScanResult r = ScanResultParser.parse("xxPVT9-C7654321-LK-PM-W-D12-A34-S56-V7");
		assertEquals("9", r.pvtPrefix);
		assertEquals(7654321, r.caseId);
		assertEquals("K", r.lineCode);
		assertEquals("M", r.pCode);
		assertEquals("W", r.partCode);
		assertEquals(12, r.defendantId);
		assertEquals(34, r.addressId);
		assertEquals(56, r.statusId);
		assertEquals("7", r.vValue);
	}

	@Test
	public void codeWhoseCFieldIsNoNumberGivesNull() {
		assertNull(ScanResultParser.parse("PVT9-CABCDEFG-LK-PM-W-D12-A34-S56-V7"));
	}
}
