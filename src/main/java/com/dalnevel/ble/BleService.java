/*
 * Keeps one GATT connection and relays it to the rest of the library. connect opens the link; the
 * GATT callback records each new state, broadcasts ACTION_GATT_CONNECTED or
 * ACTION_GATT_DISCONNECTED and starts service discovery, and a successful discovery broadcasts
 * ACTION_GATT_SERVICES_DISCOVERED. The serial characteristic can be written, or have notifications
 * turned on, only after that broadcast, because both look it up through the discovered services.
 * Every notified chunk goes, in order, to the OnSerialListener, into the parser's input and out as
 * ACTION_DATA_AVAILABLE. The parser runs from onCreate to onDestroy, and regBLECallback gives the
 * service and the parser one shared callback.
 */
package com.dalnevel.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Holds the GATT link to one device and its serial characteristic. Link changes go out as the
 * broadcasts BleCommManager listens for; notified bytes go to the OnSerialListener and to the
 * SHCParserThread the service runs.
 */
public class BleService extends Service {
	public static final String ACTION_GATT_CONNECTED = "com.dalnevel.ble.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.dalnevel.ble.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.dalnevel.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.dalnevel.ble.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.dalnevel.ble.EXTRA_DATA";

	public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * CLIENT_CONFIG is the standard Client Characteristic Configuration descriptor, 0x2902 on the
	 * Bluetooth base UUID. Writing it is what makes the device send notifications.
	 */
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public interface OnSerialListener {
		void OnReceivedValues(byte[] values);
	}

	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Starts at STATE_DISCONNECTED and takes every newState the GATT callback reports, so it can
	 * also read STATE_CONNECTING or STATE_DISCONNECTING.
	 */
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	private OnSerialListener mSerialListener = null;
	private SHC_BLECallback mBleCallback = null;
	private final SHCParserThread mParser = new SHCParserThread();

	@Override
	public void onCreate() {
		super.onCreate();
		// The parser is running before any client can bind, so bytes from the first connection
		// already reach it.
		mParser.start();
		new Thread(mParser).start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Stops the parser, then ends any open link through close, which also sends the disconnect
		// broadcast and disconnectCompleted.
		mParser.stop();
		close();
		super.onDestroy();
	}

	/**
	 * Must return true before connect is used, because connect dereferences mBluetoothAdapter
	 * without a check. Returns false when the system has no Bluetooth service or no adapter.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public void connect(String address) {
		// Closing the previous GATT first keeps at most one link, so a second connect replaces the
		// first instead of leaving it open. The false passed to connectGatt asks for a direct
		// connection rather than a background wait for the device.
		if (mBluetoothGatt != null) mBluetoothGatt.close();
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
	}

	/**
	 * Ends the link, tells BleCommManager with ACTION_GATT_DISCONNECTED and the callback with
	 * disconnectCompleted.
	 */
	public void close() {
		// Returns at once when no link is open, so a repeated call sends no second broadcast or
		// disconnectCompleted.
		if (mBluetoothGatt == null) return;
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
		if (mBleCallback != null) mBleCallback.disconnectCompleted();
	}

	public int getState() {
		return mConnectionState;
	}

	public void setOnSerialListener(OnSerialListener listener) {
		mSerialListener = listener;
	}

	public void regBLECallback(SHC_BLECallback callback) {
		mBleCallback = callback;
		// The parser gets the same callback object, so both report to one receiver.
		mParser.regBLECallback(callback);
	}

	public void clearDataBuffer() {
		mParser.dataClear();
	}

	private BluetoothGattCharacteristic getSerialCharacteristic() {
		// Precondition: discovery has finished and the device offers SERIAL_SERVICE. Otherwise
		// getService returns null and the chain throws.
		return mBluetoothGatt.getService(SERIAL_SERVICE).getCharacteristic(SERIAL_CHARACTERISTIC);
	}

	public void writeCharacteristic(byte[] value) {
		BluetoothGattCharacteristic characteristic = getSerialCharacteristic();
		// The value is set on the characteristic first because this form of writeCharacteristic
		// sends the characteristic's current value.
		characteristic.setValue(value);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Turns on notifications of the serial characteristic, on the link and on the device.
	 */
	public boolean setStartofSimpleKeysServiceNotify() {
		BluetoothGattCharacteristic characteristic = getSerialCharacteristic();
		// Enabling notifications locally only routes them to mGattCallback. The descriptor write
		// that follows is what asks the device to send them. A false local result stops here,
		// before the device is asked.
		if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) return false;
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		return mBluetoothGatt.writeDescriptor(descriptor);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Records every state, including intermediate ones, before deciding whether to
			// broadcast.
			mConnectionState = newState;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				// Discovery starts here so that ACTION_GATT_SERVICES_DISCOVERED follows every
				// connection; the serial characteristic cannot be found before it.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends nothing, so anyone waiting for the services broadcast never
			// gets it for that link.
			if (status == BluetoothGatt.GATT_SUCCESS) sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] values = characteristic.getValue();
			// Each chunk goes to the listener, the parser and the broadcast in this order, and all
			// three get the same array.
			if (mSerialListener != null) mSerialListener.OnReceivedValues(values);
			mParser.mSSI.inputStream(values);
			sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, values));
		}
	};
}
