/*
 * Holds two valid device frames and the assertion helpers that the classic and BLE tests share.
 * The STEPS checksum is 0x22 + 0x10 + 0x27 = 34 + 16 + 39 = 89, which is 0x59.
 */
package com.dalnevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnevel.protocol.rev4.DataAnalysis;
import com.dalnevel.protocol.rev4.SHC_M1;

import java.util.Arrays;

/**
 * Device frames written out byte by byte, and checks of decoded data and of written frames.
 */
public class Frames {
	/** Type 0x21 carrying 72 and 156; checksum 0x21 + 72 + 0x9C = 0x105. */
	public static final byte[] HEART_RATE = {2, 0x21, 72, (byte) 0x9C, 0, 0, 0, 0, 0x05, 3};
	/** Type 0x22 carrying 0x10 and 0x27; checksum 0x59. */
	public static final byte[] STEPS = {2, 0x22, 0x10, 0x27, 0, 0, 0, 0, 0x59, 3};

	/**
	 * Expected values are padded with zeros to six, so callers list only the leading payload;
	 * STEPS is checked as 0x22, 0x10, 0x27.
	 */
	public static void assertData(SHC_M1.SHC_Data data, int type, int... values) {
		assertEquals(type, data.type);
		assertArrayEquals(Arrays.copyOf(values, 6), data.values);
	}

	/**
	 * Runs a written frame through DataAnalysis, so its length, STX, ETX and checksum are all
	 * checked before its type and payload.
	 */
	public static void assertFrame(byte[] frame, int type, int... payload) {
		DataAnalysis analysis = new DataAnalysis();
		assertTrue(analysis.checkPacket(frame, frame.length));
		assertData(analysis.getSHCData(), type, payload);
	}
}
