/*
 * Tests SHC_BTService over classic Bluetooth, with Robolectric's shadow socket as the device. The
 * output sink shows the frames the service writes, and the input feeder plays the bytes the device
 * sends. Callbacks arrive on the service's threads, so they go into blocking queues and tests wait
 * with timeouts. Closing the shadow socket does not wake a blocked read, so every test that ends a
 * link hangs up the device side from a helper thread once the service reports STATE_NONE.
 */
package com.dalnevel.bluetoothservice;

import static com.dalnevel.Frames.HEART_RATE;
import static com.dalnevel.Frames.STEPS;
import static com.dalnevel.Frames.assertData;
import static com.dalnevel.Frames.assertFrame;
import static com.dalnevel.protocol.rev4.SHC_M1.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.RemoteException;

import com.dalnevel.protocol.rev4.SHC_M1;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SHC_BTServiceTest {
	private static final String MAC = "00:11:22:33:44:55";

	/**
	 * Callbacks as text, in order; awaitEvent consumes from here.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final BlockingQueue<SHC_M1.SHC_Data> received = new LinkedBlockingQueue<SHC_M1.SHC_Data>();
	private ServiceController<SHC_BTService> controller;
	private SHC_BTService service;
	private BluetoothSocket socket;

	@Before
	public void bind() throws Exception {
		controller = Robolectric.buildService(SHC_BTService.class).create();
		service = ((SHC_BTService.SHC_BTServiceBinder) controller.get().onBind(new Intent())).getService();
		service.registerBluetoothCallback(new SHC_BTCallback() {
			public void connected(int id) { events.add("connected " + id); }
			public void connectionLost(int id) { events.add("connectionLost " + id); }
			// Every decoded frame, whatever the device id.
			public void receiveData(int id, SHC_M1.SHC_Data data) { received.add(data); }
			public void connectFail(int id) { events.add("connectFail " + id); }
			public void reconnect(int id, int count) { events.add("reconnect " + id + " " + count); }
		});
		// The test reads this socket's sink and writes its feeder as the socket the service uses
		// for MAC.
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private void awaitEvent(String event) throws InterruptedException {
		// Takes events one at a time and drops any before the match. Each wait lasts up to five
		// seconds, so the test fails after five seconds with no new event.
		for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
			if (e.equals(event)) return;
		}
		fail("no " + event);
	}

	private void connect() throws Exception {
		service.connectBluetooth(0, MAC);
		// connectBluetooth returns before the link is up; the connected callback shows that it is.
		awaitEvent("connected 0");
	}

	/**
	 * Runs close while a helper thread hangs up the device's side once the device has stopped: the shadow
	 * socket's close does not wake a blocked read as a real socket's does. Nothing may follow the close.
	 */
	private void closeWhileHangingUp(Runnable close) throws Exception {
		new Thread(() -> {
			try {
				// Waits at most 500 × 10 ms = 5 s for the device to stop before hanging up, so the
				// helper ends even if the state never gets there.
				for (int i = 0; i < 500 && service.getBluetoothState(0) != SHC_BTService.STATE_NONE; i++) Thread.sleep(10);
				shadowOf(socket).getInputStreamFeeder().close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		close.run();
		// Once close returns, the device id, the count and the socket must all be gone. The empty
		// queue shows that no connectionLost or reconnect was reported for an orderly close.
		assertFalse(service.getIsExistDeviceID(0));
		assertEquals(0, service.getConnectedDeviceCount());
		assertFalse(socket.isConnected());
		assertTrue(events.isEmpty());
	}

	@Test
	public void connectReportsTheConnectedDevice() throws Exception {
		// 0 is the state of an id that was never connected.
		assertEquals(0, service.getBluetoothState(0));
		connect();
		assertEquals(SHC_BTService.STATE_CONNECTED, service.getBluetoothState(0));
		assertTrue(service.getIsExistDeviceID(0));
		assertEquals(1, service.getConnectedDeviceCount());
		assertEquals("1.41d", service.getVersion());
		// Stays false until onStartCommand runs, which startCommand triggers here.
		assertFalse(service.getIsServiceStart());
		controller.startCommand(0, 1);
		assertTrue(service.getIsServiceStart());
	}

	private interface Command { void send(int deviceID) throws RemoteException; }

	@Test
	public void commandsWriteTheirFramesToTheSocket() throws Exception {
		connect();
		Command[] modes = {service::startECGMode, service::startHrStressMode, service::startHrStressECGMode,
				service::startACCMode, service::startECGACCMode, service::startALLMode, service::startRTStepMode,
				service::startAccuStepMode, service::startWeightMode, service::startFatMassMode,
				service::startDrinkSmokeMode};
		// The eleven modes, in array order, each write a CMD_DATA_ACQUISITION frame carrying their
		// own index, 0 to 10.
		for (Command mode : modes) mode.send(0);
		service.getDeviceInfo(0);
		service.stopDevice(0);
		service.setDeviceInfo(0, SHC_BTService.SR_500, SHC_BTService.RT_60SEC);
		service.setUserInfo(0, false, 41, 62, 165);
		service.setInitAccelerometer(0);
		service.setInitAccelerometer(0, (byte) 0x20);
		service.setAccelerometer(0, SHC_BTService.ACC_RANGE_4G);
		service.setAccelerometer(0, -1, (byte) 0x30);
		service.setRunTime(0, SHC_BTService.RT_CONTINUE);
		service.setRunTime(0, SHC_BTService.RT_60SEC);
		service.getFirmwareInformation(0);
		service.setTime(0, 7, 8, 9);
		service.setDate(0, 2026, 12, 16, 3);
		// Device 5 was never connected; the final available() of 0 shows that this call wrote
		// nothing.
		service.startECGMode(5);

		DataInputStream sink = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		byte[] frame = new byte[10];
		for (int mode = 0; mode < modes.length; mode++) {
			sink.readFully(frame);
			assertFrame(frame, CMD_DATA_ACQUISITION, mode);
		}
		// One entry per call above, in call order: the command type, then its payload. setDate
		// with 2026 writes 0x07 and 0xEA, the two bytes of 0x07EA.
		int[][] expected = {{CMD_DEVICE_INFO}, {CMD_STOP}, {CMD_SETUP_DEVICE, 0, 0}, {CMD_SETUP_USER, 0, 41, 62, 165},
				{CMD_SETUP_ACCELEROMETER, 0xC0, 0x10, 0}, {CMD_SETUP_ACCELEROMETER, 0xC0, 0x20, 0},
				{CMD_SETUP_ACCELEROMETER, 0xC1, 0x10, 0, 0x04}, {CMD_SETUP_ACCELEROMETER, 0xC1, 0x30, 0, 0x02},
				{CMD_SETUP_DEVICE, 0, 0xFF}, {CMD_SETUP_DEVICE, 0, 0x02}, {CMD_FIRMWARE_INFO},
				{CMD_SETUP_TIME, 7, 8, 9}, {CMD_SETUP_DATE, 0x07, 0xEA, 12, 16, 3}};
		for (int[] command : expected) {
			sink.readFully(frame);
			assertFrame(frame, command[0], Arrays.copyOfRange(command, 1, command.length));
		}
		assertEquals(0, sink.available());
	}

	@Test
	public void receivedFramesAreDecodedAndHandedOn() throws Exception {
		connect();
		OutputStream device = shadowOf(socket).getInputStreamFeeder();
		byte[] corrupt = STEPS.clone();
		// Bumping the checksum from 0x59 to 0x5A makes this copy fail validation. Only two of the
		// three frames come out, so the parser must find STEPS after the bad one.
		corrupt[8]++;
		device.write(HEART_RATE);
		device.write(corrupt);
		device.write(STEPS);
		assertData(received.poll(5, TimeUnit.SECONDS), 0x21, 72, 156);
		assertData(received.poll(5, TimeUnit.SECONDS), 0x22, 0x10, 0x27);
		// clearData empties this device's buffer; a fresh STEPS then decodes alone, and nothing
		// follows it.
		service.clearData(0);
		device.write(STEPS);
		assertData(received.poll(5, TimeUnit.SECONDS), 0x22, 0x10, 0x27);
		assertTrue(received.isEmpty());
	}

	@Test
	public void aSocketThatCannotConnectReportsConnectFail() throws Exception {
		// A closed socket cannot connect, so the attempt ends with a single connectFail and
		// STATE_CONNECTFAIL.
		socket.close();
		service.connectBluetooth(0, MAC);
		awaitEvent("connectFail 0");
		assertEquals(SHC_BTService.STATE_CONNECTFAIL, service.getBluetoothState(0));
		assertTrue(events.isEmpty());
	}

	@Test
	public void aLostConnectionIsRetriedUpToTheLimit() throws Exception {
		connect();
		// Bytes from a writer that has ended make the next read fail.
		Thread writer = new Thread(() -> {
			try {
				shadowOf(socket).getInputStreamFeeder().write(1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		// join ensures the writer thread has ended before the service's next read, so that read
		// fails.
		writer.join();
		// The failed read first reports reconnect 0 1. The lines after it pin the rest of the
		// sequence: connectionLost, reconnect 0 6001, two connectFail, then silence for 200 ms.
		assertEquals("reconnect 0 1", events.poll(5, TimeUnit.SECONDS));
		awaitEvent("connectionLost 0");
		awaitEvent("reconnect 0 6001");
		awaitEvent("connectFail 0");
		awaitEvent("connectFail 0");
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void disconnectDropsTheDevice() throws Exception {
		connect();
		closeWhileHangingUp(() -> service.disconnectBluetooth(0));
	}

	@Test
	public void disconnectWhileConnectingClosesTheSocket() throws Exception {
		// blockConnect holds the service's connect until unblockConnect.
		shadowOf(socket).blockConnect();
		service.connectBluetooth(0, MAC);
		// A device that answers late: the connect succeeds unless the disconnect has closed the socket.
		Thread device = new Thread(() -> {
			try {
				Thread.sleep(2000);
				shadowOf(socket).unblockConnect();
			} catch (InterruptedException e) {
			}
		});
		device.start();
		// Called while the connect is still blocked. It must close the socket so that the late
		// unblock cannot complete the link.
		service.disconnectBluetooth(0);
		// Stops the late device if it is still sleeping.
		device.interrupt();
		assertFalse(socket.isConnected());
		assertFalse(service.getIsExistDeviceID(0));
	}

	@Test
	public void destroyDropsEveryDevice() throws Exception {
		connect();
		// onDestroy must drop every device as an explicit disconnect would, and the same helper
		// checks it.
		closeWhileHangingUp(() -> controller.destroy());
	}
}
