/*
 * Drives both transports end to end on a Robolectric host and prints what the callback sees. The
 * classic run binds SHC_BTService directly, connects, reads the two command frames it writes from
 * the shadow socket's output, feeds it two device frames and disconnects. The BLE run binds
 * BleService for BleCommManager, plays the device through an interceptor on the GATT connection,
 * sends one command and delivers one frame in two notified chunks. Both runs share the printer
 * callback, whose receiveData releases a permit so each run can wait for decoded frames before
 * tearing down.
 */
package com.dalnevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalnevel.ble.BleCommManager;
import com.dalnevel.ble.BleService;
import com.dalnevel.ble.SHC_BLECallback;
import com.dalnevel.bluetoothservice.SHC_BTService;
import com.dalnevel.protocol.rev4.SHC_M1;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The library used as an app uses it, classic and BLE. Robolectric is the Android host and its
 * Bluetooth shadows play the device. Not a test: it prints what comes back and checks nothing.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts decoded frames. Each run waits on it with a timeout and ignores the result, so a
	 * missing frame shows only as absent output.
	 */
	private final Semaphore dataReceived = new Semaphore(0);

	/**
	 * Prints every callback; only receiveData releases dataReceived.
	 */
	private final SHC_BLECallback printer = new SHC_BLECallback() {
		public void connected(int id) { System.out.println("connected(" + id + ")"); }
		public void connectionLost(int id) { System.out.println("connectionLost(" + id + ")"); }
		public void receiveData(int id, SHC_M1.SHC_Data data) {
			System.out.println("receiveData(" + id + ", type 0x" + Integer.toHexString(data.type) + ", values "
					+ Arrays.toString(data.values) + ")");
			dataReceived.release();
		}
		public void connectFail(int id) { System.out.println("connectFail(" + id + ")"); }
		public void reconnect(int id, int count) { System.out.println("reconnect(" + id + ", " + count + ")"); }
		public void serviceConnected(Intent intent) { System.out.println("serviceConnected(" + intent.getAction() + ")"); }
		public void disconnectCompleted() { System.out.println("disconnectCompleted()"); }
	};

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		// Each byte becomes two lowercase hex digits, and a negative byte prints in its unsigned
		// form, so 0x9C prints as 9c.
		for (byte b : bytes) text.append(String.format("%02x ", b));
		return text.toString().trim();
	}

	@Test
	public void classic() throws Exception {
		System.out.println("== classic Bluetooth ==");
		ServiceController<SHC_BTService> controller = Robolectric.buildService(SHC_BTService.class).create();
		SHC_BTService service = ((SHC_BTService.SHC_BTServiceBinder) controller.get().onBind(new Intent())).getService();
		service.registerBluetoothCallback(printer);
		// The loop after this call polls every 10 ms, with no time limit, until the service
		// reports STATE_CONNECTED.
		service.connectBluetooth(0, ADDRESS);
		while (service.getBluetoothState(0) != SHC_BTService.STATE_CONNECTED) Thread.sleep(10);

		// setUserInfo and startHrStressMode each write one ten-byte frame; the loop below reads
		// exactly those two from the socket's output.
		service.setUserInfo(0, true, 35, 72, 178);
		service.startHrStressMode(0);
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// The output sink holds what the service wrote to the socket, and readFully blocks until a
		// whole frame is there.
		DataInputStream sink = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		byte[] frame = new byte[10];
		for (int i = 0; i < 2; i++) {
			sink.readFully(frame);
			System.out.println("socket got " + hex(frame));
		}

		// Bytes written to the input feeder are what the service's reader receives, as if the
		// device had sent them.
		shadowOf(socket).getInputStreamFeeder().write(Frames.HEART_RATE);
		shadowOf(socket).getInputStreamFeeder().write(Frames.STEPS);
		// Waits up to five seconds for both frames to reach receiveData.
		dataReceived.tryAcquire(2, 5, TimeUnit.SECONDS);

		// The device hangs up, since the shadow socket's close does not wake a blocked read.
		Thread disconnect = new Thread(() -> service.disconnectBluetooth(0));
		// disconnectBluetooth runs on its own thread so that this one can close the feeder once
		// the state reads STATE_NONE. join then waits for the disconnect to return.
		disconnect.start();
		while (service.getBluetoothState(0) != SHC_BTService.STATE_NONE) Thread.sleep(10);
		shadowOf(socket).getInputStreamFeeder().close();
		disconnect.join();
		System.out.println("devices after disconnect: " + service.getConnectedDeviceCount());
	}

	@Test
	public void ble() throws Exception {
		System.out.println("== BLE ==");
		// Declares Bluetooth LE support on the host's package manager before the manager is built.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ServiceController<BleService> controller = Robolectric.buildService(BleService.class).create();
		// Makes bindService for BleService return this service's binder, so BleCommManager talks
		// to the instance created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
				controller.get().onBind(new Intent()));

		// The device: a serial service ffe0 with its notifying characteristic ffe1.
		BluetoothGattService serialService = new BluetoothGattService(BleService.SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BleService.SERIAL_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// This is the descriptor that setStartofSimpleKeysServiceNotify writes; without it,
		// getDescriptor returns null.
		serial.addDescriptor(new BluetoothGattDescriptor(BleService.CLIENT_CONFIG, 0));
		serialService.addCharacteristic(serial);
		BluetoothGatt[] gatt = new BluetoothGatt[1];
		// Runs when the service calls connectGatt for ADDRESS. It gives that GATT the serial
		// service to discover, allows notifications on serial and keeps the GATT for the steps
		// below.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(connected -> {
			shadowOf(connected).addDiscoverableService(serialService);
			shadowOf(connected).allowCharacteristicNotification(serial);
			gatt[0] = connected;
		});

		BleCommManager manager = new BleCommManager(Robolectric.buildActivity(Activity.class).setup().get());
		manager.regBLECallback(printer);
		manager.initBLE();
		// Each idle runs the main looper, so the bind, the broadcasts and the service connection
		// are delivered before the next step.
		shadowOf(Looper.getMainLooper()).idle();
		manager.connectBLE(ADDRESS);
		shadowOf(Looper.getMainLooper()).idle();
		// Plays the device accepting the link, which reaches onConnectionStateChange with
		// STATE_CONNECTED and starts discovery.
		shadowOf(gatt[0]).notifyConnection(ADDRESS);
		shadowOf(Looper.getMainLooper()).idle();

		manager.startHrStressMode();
		// The last written bytes are the frame that startHrStressMode produced.
		System.out.println("characteristic written " + hex(shadowOf(gatt[0]).getLatestWrittenBytes()));

		// STEPS arrives split into 4 and 6 bytes, so the one frame receiveData reports can only
		// come from the parser reassembling them.
		for (byte[] chunk : new byte[][] {Arrays.copyOfRange(Frames.STEPS, 0, 4), Arrays.copyOfRange(Frames.STEPS, 4, 10)}) {
			serial.setValue(chunk);
			// Calls the GATT callback directly, as the stack would for a notification.
			shadowOf(gatt[0]).getGattCallback().onCharacteristicChanged(gatt[0], serial);
		}
		dataReceived.tryAcquire(1, 5, TimeUnit.SECONDS);

		manager.disconnectBLE();
		shadowOf(Looper.getMainLooper()).idle();
		// destroy runs onDestroy, which stops the parser and closes any link left open.
		controller.destroy();
	}
}
