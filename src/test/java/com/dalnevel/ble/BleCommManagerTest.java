/*
 * Exercises BleCommManager against a real BleService bound through Robolectric. The device is
 * played by a GATT connection interceptor and by direct calls to the GATT callback. setUp builds
 * the service, routes bindService to it, records every callback into events and received, and
 * prepares a serial service whose descriptor the manager must write. The connect helper follows
 * the order an app needs: initBLE and let the bind land, connectBLE, then the device's acceptance,
 * idling the main looper after each step so broadcasts are delivered.
 */
package com.dalnevel.ble;

import static com.dalnevel.Frames.HEART_RATE;
import static com.dalnevel.Frames.STEPS;
import static com.dalnevel.Frames.assertData;
import static com.dalnevel.Frames.assertFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dalnevel.protocol.rev4.SHC_M1;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BleCommManagerTest {
	private static final String ADDRESS = "00:11:22:33:AA:BB";

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Connection callbacks in arrival order. Each test compares the whole list, so an extra or
	 * reordered callback fails it.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Decoded frames for device 0 only. A blocking queue lets tests wait for frames decoded off
	 * the test thread.
	 */
	private final BlockingQueue<SHC_M1.SHC_Data> received = new LinkedBlockingQueue<SHC_M1.SHC_Data>();
	/**
	 * Shared with the interceptor, so notify can set the characteristic's value and the descriptor
	 * check can read what was written.
	 */
	private final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BleService.SERIAL_CHARACTERISTIC,
			BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	private ServiceController<BleService> controller;
	private BleCommManager manager;
	private BluetoothGatt gatt;

	@Before
	public void setUp() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		controller = Robolectric.buildService(BleService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
				controller.get().onBind(new Intent()));
		manager = new BleCommManager(Robolectric.buildActivity(Activity.class).setup().get());
		manager.regBLECallback(new SHC_BLECallback() {
			public void connected(int id) { events.add("connected " + id); }
			public void connectionLost(int id) { events.add("connectionLost " + id); }
			public void receiveData(int id, SHC_M1.SHC_Data data) { if (id == 0) received.add(data); }
			public void connectFail(int id) { events.add("connectFail " + id); }
			public void reconnect(int id, int count) { events.add("reconnect " + id); }
			public void serviceConnected(Intent intent) { events.add("serviceConnected " + intent.getAction()); }
			public void disconnectCompleted() { events.add("disconnectCompleted"); }
		});

		BluetoothGattService service = new BluetoothGattService(BleService.SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		serial.addDescriptor(new BluetoothGattDescriptor(BleService.CLIENT_CONFIG, 0));
		service.addCharacteristic(serial);
		// The interceptor runs on every connectGatt for ADDRESS and overwrites gatt, so gatt
		// always holds the latest connection.
		shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(connected -> {
			shadowOf(connected).addDiscoverableService(service);
			shadowOf(connected).allowCharacteristicNotification(serial);
			gatt = connected;
		});
	}

	@After
	public void tearDown() {
		// Destroying the service stops its parser and closes any link a test left open.
		controller.destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Binds the service, connects to ADDRESS and plays the device's side of the connection. */
	private void connect() {
		manager.initBLE();
		idle();
		// connectBLE reaches the service only because the idle above has delivered the binding.
		manager.connectBLE(ADDRESS);
		idle();
		// The GATT exists only after connectGatt has run the interceptor. notifyConnection then
		// triggers the connected broadcast and discovery, which the final idle delivers.
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle();
	}

	private void notify(byte[] chunk) {
		serial.setValue(chunk);
		// Delivers the chunk on the test thread, the way the stack would report a notification.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
	}

	private BluetoothDevice named(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void scanKeepsDevicesAndPicksOneByName() {
		manager.initBLE();
		ShadowBluetoothAdapter scanner = shadowOf(adapter);
		// Every scan result goes into the manager's list through addDevice.
		manager.regOnLeScanCallback((device, rssi, record) -> manager.addDevice(device));
		manager.searchBLE(true, 2000);
		BluetoothDevice sensor = named("00:00:00:00:00:01", "SHC-M1");
		// getSingleLeScanCallback is the callback that searchBLE registered; calling it plays two
		// scan results.
		scanner.getSingleLeScanCallback().onLeScan(sensor, -50, new byte[0]);
		scanner.getSingleLeScanCallback().onLeScan(named("00:00:00:00:00:02", "other"), -60, new byte[0]);
		// The test expects true for a device the scan has already added.
		assertTrue(manager.addDevice(sensor));
		assertEquals(sensor, manager.getDevice("SHC-M1"));
		// Names match case-sensitively.
		assertNull(manager.getDevice("shc-m1"));
		// Once the 2000 ms timeout has elapsed on the looper, the scan has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(scanner.getLeScanCallbacks().isEmpty());

		// Without a timeout, the scan runs until searchBLE(false).
		manager.searchBLE(true);
		assertFalse(scanner.getLeScanCallbacks().isEmpty());
		manager.searchBLE(false);
		assertTrue(scanner.getLeScanCallbacks().isEmpty());

		// Pins the return of connectBLE() in three states: nothing chosen, a listed name chosen,
		// and that name chosen after clearDeviceList.
		assertTrue(manager.connectBLE());
		manager.setConnectDevice("SHC-M1");
		assertFalse(manager.connectBLE());
		manager.clearDeviceList();
		assertNull(manager.getDevice("SHC-M1"));
		manager.setConnectDevice("SHC-M1");
		assertTrue(manager.connectBLE());
	}

	@Test
	public void connectingGivesConnectedAndServiceConnected() {
		// The value before any bind; stopService brings back the same 4.
		assertEquals(4, manager.getServiceState());
		// connectBLE before initBLE: events must end up holding only what connect() causes.
		manager.connectBLE(ADDRESS);
		idle();
		connect();
		// connected and then serviceConnected carrying the discovery broadcast, in that order and
		// nothing else.
		assertEquals(Arrays.asList("connected 0", "serviceConnected com.dalnevel.ble.ACTION_GATT_SERVICES_DISCOVERED"), events);
		assertEquals(BluetoothProfile.STATE_CONNECTED, manager.getServiceState());
		// The descriptor holds ENABLE_NOTIFICATION_VALUE only if the manager turned on
		// notifications after discovery, since setStartofSimpleKeysServiceNotify is what writes
		// it.
		assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				serial.getDescriptor(BleService.CLIENT_CONFIG).getValue()));
	}

	@Test
	public void commandsGoOutAsCharacteristicWrites() {
		connect();
		// With no arguments, setUserInfo sends 1, 30, 70 and 180 as gender, age, weight and
		// height.
		manager.setUserInfo();
		assertFrame(shadowOf(gatt).getLatestWrittenBytes(), SHC_M1.CMD_SETUP_USER, 1, 30, 70, 180);
		// sendCmd writes a prebuilt frame unchanged.
		manager.sendCmd(SHC_M1.stopDevice());
		assertFrame(shadowOf(gatt).getLatestWrittenBytes(), SHC_M1.CMD_STOP);
	}

	@Test
	public void notifiedChunksAreReassembledIntoFrames() throws Exception {
		connect();
		// HEART_RATE and STEPS back to back, then split 6 + 7 + 7. The first frame becomes whole
		// with the second chunk (13 bytes) and STEPS with the third, so each poll checks one frame
		// as soon as it can be complete.
		byte[] both = new byte[20];
		System.arraycopy(HEART_RATE, 0, both, 0, 10);
		System.arraycopy(STEPS, 0, both, 10, 10);
		notify(Arrays.copyOfRange(both, 0, 6));
		notify(Arrays.copyOfRange(both, 6, 13));
		assertData(received.poll(5, TimeUnit.SECONDS), 0x21, 72, 156);
		notify(Arrays.copyOfRange(both, 13, 20));
		assertData(received.poll(5, TimeUnit.SECONDS), 0x22, 0x10, 0x27);
		// After clearDataBuffer, a full STEPS frame decodes on its own, and the empty queue shows
		// that no extra frame came from earlier bytes.
		manager.clearDataBuffer();
		notify(STEPS);
		assertData(received.poll(5, TimeUnit.SECONDS), 0x22, 0x10, 0x27);
		assertTrue(received.isEmpty());
	}

	@Test
	public void disconnectEndsTheLinkAndRestartBindsAgain() {
		connect();
		events.clear();
		manager.disconnectBLE();
		idle();
		// close calls disconnectCompleted directly, while its ACTION_GATT_DISCONNECTED broadcast
		// arrives only on idle and becomes connectFail 0; hence this order.
		assertEquals(Arrays.asList("disconnectCompleted", "connectFail 0"), events);
		assertEquals(BluetoothProfile.STATE_DISCONNECTED, manager.getServiceState());

		manager.stopService();
		assertEquals(4, manager.getServiceState());
		events.clear();
		// startService binds again and the link to ADDRESS comes back without another connectBLE.
		// notifyConnection plays the device on gatt as the interceptor last set it.
		manager.startService();
		idle();
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle();
		assertEquals(Arrays.asList("connected 0", "serviceConnected com.dalnevel.ble.ACTION_GATT_SERVICES_DISCOVERED"), events);
	}
}
