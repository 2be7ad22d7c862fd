/*
 * Checks that DataAnalysis parses a heart-rate frame of the given length and rejects a wrong
 * length or a single altered byte.
 */
package com.dalnevel.protocol.rev4;

import static com.dalnevel.Frames.HEART_RATE;
import static com.dalnevel.Frames.assertData;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataAnalysisTest {
	@Test
	public void acceptsAWellFormedFrameAndRefusesABadOne() {
		DataAnalysis analysis = new DataAnalysis();
		assertNull(analysis.getSHCData());
		assertTrue(analysis.checkPacket(HEART_RATE, 10));
		assertData(analysis.getSHCData(), 0x21, 72, 156);

		assertFalse(analysis.checkPacket(HEART_RATE, 9));
		// A fresh instance per case keeps the earlier accepted frame from affecting the result.
		for (int i : new int[] {0, 3, 8, 9}) {
			byte[] bad = HEART_RATE.clone();
			bad[i]++;
			assertFalse("byte " + i, new DataAnalysis().checkPacket(bad, 10));
		}
	}
}
