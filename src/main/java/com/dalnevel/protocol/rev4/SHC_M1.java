/*
 * Builds the ten-byte command frames sent to the device, and supplies the checksum and constants
 * that DataAnalysis uses to validate frames coming back. Every public builder goes through frame,
 * which fills in the type and payload, computes the checksum and adds the end marker.
 */
package com.dalnevel.protocol.rev4;

/**
 * SHC-M1 frames, rev4. Commands and device data share one 10-byte layout:
 * <pre>
 * [0] STX 0x02  [1] type  [2..7] six payload bytes  [8] checksum  [9] ETX 0x03
 * </pre>
 * The checksum is the low byte of the sum of bytes 1 to 7. Unused payload bytes are 0; values
 * above 255 (the year of setupDate) take two bytes, high byte first.
 */
public class SHC_M1 {
	public static final int FRAME_LENGTH = 10;
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;

	/**
	 * Command codes go in byte 1. The device frames in the tests use other types, such as 0x21 and
	 * 0x22.
	 */
	public static final int CMD_DATA_ACQUISITION = 0x01;
	public static final int CMD_CAPTURE = 0x02;
	public static final int CMD_DEVICE_INFO = 0x03;
	public static final int CMD_STOP = 0x04;
	public static final int CMD_SETUP_DEVICE = 0x05;
	public static final int CMD_SETUP_USER = 0x06;
	public static final int CMD_SETUP_ACCELEROMETER = 0x07;
	public static final int CMD_FIRMWARE_INFO = 0x08;
	public static final int CMD_SETUP_TIME = 0x09;
	public static final int CMD_SETUP_DATE = 0x0A;

	/**
	 * One decoded frame: its type and its six payload bytes, each 0 to 255.
	 */
	public static class SHC_Data {
		public final int type;
		public final int[] values;

		SHC_Data(int type, int[] values) {
			this.type = type;
			this.values = values;
		}
	}

	/**
	 * Sums the signed bytes 1 to 7 and keeps the low eight bits, which equals the low byte of the
	 * unsigned sum. Example: 0x21, 72 and 0x9C read as 33 + 72 - 100 = 5, the same 0x05 as the low
	 * byte of 0x105.
	 */
	static byte checksum(byte[] frame) {
		int sum = 0;
		for (int i = 1; i < FRAME_LENGTH - 2; i++) sum += frame[i];
		return (byte) sum;
	}

	/**
	 * Takes at most six payload values. Each is cast to byte, so only its low eight bits are kept,
	 * and any slot not given stays 0.
	 */
	private static byte[] frame(int type, int... payload) {
		byte[] frame = new byte[FRAME_LENGTH];
		frame[0] = STX;
		frame[1] = (byte) type;
		for (int i = 0; i < payload.length; i++) frame[2 + i] = (byte) payload[i];
		// The checksum reads only indices 1 to 7, so it can be computed before bytes 8 and 9 are
		// set.
		frame[8] = checksum(frame);
		frame[9] = ETX;
		return frame;
	}

	/**
	 * Byte arguments widen to int on the way into frame and are cast back, so a value such as
	 * (byte) 0xC0 arrives unchanged.
	 */
	public static byte[] setDataAcquisition(byte mode) {		return frame(CMD_DATA_ACQUISITION, mode);	}
	public static byte[] setCapture(byte mode) {				return frame(CMD_CAPTURE, mode);	}
	public static byte[] getDeviceInformation() {				return frame(CMD_DEVICE_INFO);	}
	public static byte[] stopDevice() {							return frame(CMD_STOP);	}
	public static byte[] getFirmwareInformation() {			return frame(CMD_FIRMWARE_INFO);	}

	public static byte[] setupDevice(byte samplingRate, byte runTime) {
		return frame(CMD_SETUP_DEVICE, samplingRate, runTime);
	}

	public static byte[] setupUser(int gender, int age, int weight, int height) {
		return frame(CMD_SETUP_USER, gender, age, weight, height);
	}

	public static byte[] setupAccelerometer(byte acc, byte threshold, byte linear) {
		return frame(CMD_SETUP_ACCELEROMETER, acc, threshold, linear);
	}

	/**
	 * The four-argument form adds a range byte in payload slot 4 (frame byte 5); the
	 * three-argument form leaves it 0.
	 */
	public static byte[] setupAccelerometer(byte acc, byte threshold, byte linear, byte range) {
		return frame(CMD_SETUP_ACCELEROMETER, acc, threshold, linear, range);
	}

	public static byte[] setupTime(int hour, int min, int sec) {
		return frame(CMD_SETUP_TIME, hour, min, sec);
	}

	public static byte[] setupDate(int year, int month, int day, int dayOfweek) {
		// The year takes two bytes, high byte first: 2026 is 0x07EA, so byte 2 is 0x07 and byte 3
		// is 0xEA. Month, day and dayOfweek follow in bytes 4 to 6.
		return frame(CMD_SETUP_DATE, year >> 8, year, month, day, dayOfweek);
	}
}
