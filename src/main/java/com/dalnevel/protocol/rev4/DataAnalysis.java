/*
 * Validates a received byte frame against the SHC_M1 layout. When the frame passes, its type and
 * payload are decoded into the SHC_Data that getSHCData returns.
 */
package com.dalnevel.protocol.rev4;

/**
 * Checks received frames against the SHC_M1 layout and keeps the data of the last good one.
 */
public class DataAnalysis {
	/**
	 * Null until the first good frame and replaced only by a frame that passes. A rejected frame
	 * leaves the previous data in place.
	 */
	private SHC_M1.SHC_Data mData = null;

	/**
	 * True when the first length bytes of packet form one well-formed frame, which is then decoded.
	 */
	public boolean checkPacket(byte[] packet, int length) {
		// Precondition: packet holds at least length bytes. Example: Frames.STEPS with length 10
		// starts 0x02, ends 0x03 and carries checksum 0x59, so it passes and decodes as type 0x22
		// with values 16, 39, 0, 0, 0, 0.
		if (length != SHC_M1.FRAME_LENGTH || packet[0] != SHC_M1.STX || packet[9] != SHC_M1.ETX
				|| packet[8] != SHC_M1.checksum(packet)) {
			return false;
		}
		int[] values = new int[6];
		// Masking with 0xFF turns the signed bytes into 0 to 255, so 0x9C decodes as 156 rather
		// than -100.
		for (int i = 0; i < values.length; i++) values[i] = packet[2 + i] & 0xFF;
		mData = new SHC_M1.SHC_Data(packet[1] & 0xFF, values);
		return true;
	}

	public SHC_M1.SHC_Data getSHCData() {
		return mData;
	}
}
