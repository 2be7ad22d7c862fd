/*
 * Drives every SHCM1command request through a writer that appends frames to a list, then checks
 * each frame's command type and payload in call order. Each call is followed at once by its
 * assertion, and unregistering the writer at the end must stop further writes.
 */
package com.dalnevel.commands;

import static com.dalnevel.Frames.assertFrame;
import static com.dalnevel.protocol.rev4.SHC_M1.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SHCM1commandTest {
	/**
	 * Frames in the order the command wrote them; assertNext removes the head, so an extra or
	 * missing write shifts every later check.
	 */
	private final List<byte[]> written = new ArrayList<byte[]>();

	private void assertNext(int type, int... payload) {
		assertFrame(written.remove(0), type, payload);
	}

	@Test
	public void everyCommandHandsItsFrameToTheModule() {
		SHCM1command command = new SHCM1command();
		// Called before any writer is registered, so it must neither throw nor write; the list
		// stays empty for the first mode.
		command.stopDeviceMode();
		command.regWritableModule(written::add);

		Runnable[] modes = {command::startECGMode, command::startHrStressMode, command::startHrECGMode,
				command::startACCMode, command::startECGACCMode, command::startALLMode, command::startRtStepMode,
				command::startAccuStepMode, command::startWeightMode, command::startFatMassMode,
				command::startDrinkSmokeMode};
		// The array index is the expected payload, e.g. startECGMode sends 0 and
		// startDrinkSmokeMode 10, so this order must match the command's mode numbering.
		for (int mode = 0; mode < modes.length; mode++) {
			modes[mode].run();
			assertNext(CMD_DATA_ACQUISITION, mode);
		}
		command.startM1FAccuStepMode();			assertNext(CMD_CAPTURE, 7);
		command.startM1FFatmass();				assertNext(CMD_CAPTURE, 9);
		command.getDeviceInfo();				assertNext(CMD_DEVICE_INFO);
		command.stopDeviceMode();				assertNext(CMD_STOP);
		command.setDeviceInfo(5, 6);			assertNext(CMD_SETUP_DEVICE, 5, 6);
		command.setDeviceCmd((byte) 3, (byte) 4);	assertNext(CMD_SETUP_DEVICE, 3, 4);
		command.setUserInfo();					assertNext(CMD_SETUP_USER, 1, 30, 70, 180);
		command.setInitAccelerometer();			assertNext(CMD_SETUP_ACCELEROMETER, 0xC0, 0x10, 0);
		command.setAccelerometer(SHCM1command.ACC_RANGE_8G);	assertNext(CMD_SETUP_ACCELEROMETER, 0xC1, 0x10, 0, 0x08);
		// Range -1 falls back to 0x02.
		command.setAccelerometer(-1);			assertNext(CMD_SETUP_ACCELEROMETER, 0xC1, 0x10, 0, 0x02);
		command.setAccelerometer(SHCM1command.ACC_RANGE_16G, (byte) 0x20);
		assertNext(CMD_SETUP_ACCELEROMETER, 0xC1, 0x20, 0, 0x10);
		command.setRunningTime(SHCM1command.RT_CONTINUE);	assertNext(CMD_SETUP_DEVICE, 0, 0xFF);
		command.setRunningTime(SHCM1command.RT_30SEC);		assertNext(CMD_SETUP_DEVICE, 0, 0x01);
		command.getFirmwareInformation();		assertNext(CMD_FIRMWARE_INFO);
		command.setTime(13, 45, 30);			assertNext(CMD_SETUP_TIME, 13, 45, 30);
		command.setDate(2026, 12, 16, 3);
		assertArrayEquals(new byte[] {2, 0x0A, 0x07, (byte) 0xEA, 12, 16, 3, 0, 0x1A, 3}, written.remove(0));

		command.regWritableModule(null);
		command.stopDeviceMode();
		assertTrue(written.isEmpty());
	}
}
