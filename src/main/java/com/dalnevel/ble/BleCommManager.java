package com.dalnevel.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalnevel.commands.SHCM1command;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges the parent's command writes to the bound BleService. Commands written through the
 * registered module go out as characteristic writes via commandWrite.
 */
public class BleCommManager extends SHCM1command {

	private Context mContext = null;
    private SHCM1command.WritableModule mWriteCallback = new WritableModule() {    	
		@Override
		public void writecommand(byte[] packet) { commandWrite(packet); }
	};
	
	public BleCommManager(Context mContext) {
		this.mContext = mContext;
		regWritableModule(mWriteCallback);
	}
	
	public void initBLE() {
		initBle();
		startService();
	}
	
	/**
	 * The first call binds BleService and registers the GATT receiver, and the connect then starts
	 * from onServiceConnected. Once a service is bound, later calls only reconnect to
	 * mDeviceAddress.
	 */
	public void startService() {
		if (mBluetoothLeService == null) {
			// Bind the BLE service and listen for its GATT broadcasts.
			Intent gattServiceIntent = new Intent(mContext, BleService.class);
			if (!mContext.bindService(gattServiceIntent, mServiceConnection, mContext.BIND_AUTO_CREATE))
				Toast.makeText(mContext, "service bind fail", Toast.LENGTH_SHORT).show();
			mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		} else {
			mBluetoothLeService.connect(mDeviceAddress);
		}
	}
	
	/**
	 * Clearing the reference makes the next startService bind again instead of reconnecting. The
	 * receiver goes too, since that startService registers it again.
	 */
	public void stopService() {
		mContext.unbindService(mServiceConnection);
		mContext.unregisterReceiver(mGattUpdateReceiver);
    	mBluetoothLeService = null;
	}
	
	public void clearDataBuffer() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.clearDataBuffer();
		}
	}
	
	public void searchBLE(boolean state) {
		scanLeDevice(state);
	}
	
	public void searchBLE(boolean state, int millisec) {
		scanLeDevice(state, millisec);
	}
	
	public void connectBLE(String address) {
		mDeviceAddress = address;
		mBleProcessHandler.sendEmptyMessage(BleProcessHandler.BLE_CONNECT_START);
	}
	
	/**
	 * Returns true only while no address has been chosen, and then nothing is queued. False means
	 * a connect request was queued, not that the link is up.
	 */
	public boolean connectBLE() {
		boolean bRtn = false;
		if (mDeviceAddress.equals(NULL_ADDRESS)) {
			bRtn = true;
		} else {
			mBleProcessHandler.sendEmptyMessage(BleProcessHandler.BLE_CONNECT_START);
		}
		
		return bRtn;
	}
	
	/**
	 * Uses the address of the device getDevice picks by name. A name that none has leaves
	 * NULL_ADDRESS, so connectBLE() queues nothing.
	 */
	public void setConnectDevice(String devicename) {
		BluetoothDevice device = getDevice(devicename);
		mDeviceAddress = (device != null) ? device.getAddress() : NULL_ADDRESS;
	}
	
	public void disconnectBLE() {
		mBleProcessHandler.sendEmptyMessage(BleProcessHandler.BLE_CONNECT_STOP);
	}
	
	public void sendCmd(byte[] cmd) {
		mBluetoothLeService.writeCharacteristic(cmd);
	}	
	
	
	/**
	 * BLE state
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	private BleService mBluetoothLeService = null;
	private boolean isBleConnected = false;
	private boolean isServiceConnected = false;
	
	/**
	 * Sentinel meaning no device chosen; connectBLE() compares against it.
	 */
	public static final String NULL_ADDRESS = "00:00:00:00:00:00";
	private String mDeviceAddress = NULL_ADDRESS;
	private String mDeviceName = "null";
	private boolean isBleScanning = false;
	private Handler mBleHandler = new Handler();
	private List<BluetoothDevice> mDeviceLists = new ArrayList<BluetoothDevice>();

	private void initBle() {
		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(mContext, "BLE\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02bd\ufffd\ufffd\u03f4\ufffd.", Toast.LENGTH_SHORT).show();
			((Activity)mContext).finish();
		}

		// Initializes a Bluetooth adapter through BluetoothManager.
		final BluetoothManager bluetoothManager =
				(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(mContext, "BLE\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02bd\ufffd\ufffd\u03f4\ufffd.", Toast.LENGTH_SHORT).show();
			((Activity)mContext).finish();
		}
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BleService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				((Activity)mContext).finish();
			}
			// Automatically connects to the device upon successful start-up initialization.
			mBleProcessHandler.sendEmptyMessage(BleProcessHandler.BLE_CONNECT_START);
			
			mBluetoothLeService.setOnSerialListener(mSerialListener);
			// Only the callback present at bind time reaches the service, because regBLECallback
			// just stores the field.
			if (mBleCallback != null)	mBluetoothLeService.regBLECallback(mBleCallback);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	// Starts or stops a device scan.
	private void scanLeDevice(final boolean enable) {
		// A stop still pending from an earlier scan would end this one early.
		mBleHandler.removeCallbacksAndMessages(null);
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mBleHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isBleScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, SCAN_PERIOD);

			isBleScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			isBleScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	private void scanLeDevice(final boolean enable, int millisec) {
		// A stop still pending from an earlier scan would end this one early.
		mBleHandler.removeCallbacksAndMessages(null);
		if (enable) {
			// Stops scanning after the given period.
			mBleHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isBleScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, millisec);

			isBleScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			isBleScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	/**
	 * Must be set with regOnLeScanCallback before searching. Start and stop both pass this field,
	 * so replacing it mid-scan makes stopLeScan get a different callback.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
	
	public void regOnLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
		mLeScanCallback = callback;
	}
    
	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	// This can be a result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// These action strings must match makeGattUpdateIntentFilter and the broadcasts
			// BleService sends.
			if ("com.dalnevel.ble.ACTION_GATT_CONNECTED".equals(action)) {
				isBleConnected = true;
				if (mBleCallback != null)	mBleCallback.connected(0);
			} else if ("com.dalnevel.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
				// A disconnect clears both flags, so services must be discovered again after a
				// reconnect.
				isBleConnected = false;
				isServiceConnected = false;
				if (mBleCallback != null)	mBleCallback.connectFail(0);
			} else if ("com.dalnevel.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Enable notifications on the discovered service.
				boolean isSuccess = mBluetoothLeService.setStartofSimpleKeysServiceNotify();
				// isServiceConnected and serviceConnected follow only a successful notification
				// enable.
				if (isSuccess) {
					isServiceConnected = true;
					if (mBleCallback != null)	mBleCallback.serviceConnected(intent);
				}
			} else if ("com.dalnevel.ble.ACTION_DATA_AVAILABLE".equals(action)) {
			}
		}
	};
	
	/**
	 * Scan length in milliseconds, so 10000 is 10 seconds.
	 */
	private static final long SCAN_PERIOD = 10000;

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dalnevel.ble.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.dalnevel.ble.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.dalnevel.ble.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.dalnevel.ble.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	
	private Handler mBleProcessHandler = new Handler(new BleProcessHandler());
	/**
	 * Messages run on the looper of the thread that built this manager. Returning false lets
	 * Handler.handleMessage run afterwards.
	 */
	private class BleProcessHandler implements Handler.Callback {
		public static final int BLE_CONNECT_START = 0x00;
		public static final int BLE_CONNECT_STOP = 0x01;
		public static final int BLE_SERIAL_READ = 0x02;
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case BLE_CONNECT_START:			
				Log.d("BLE_CONNECT_START", Boolean.toString(isBleConnected));
				if (mBluetoothLeService != null && isBleConnected == false) {
    				isBleConnected = false;
    			}
				// Before the service is bound, onServiceConnected queues the connect again.
				if (mBluetoothLeService != null)	mBluetoothLeService.connect(mDeviceAddress);
				break;
			case BLE_CONNECT_STOP:
				// close is called only while the connected flag is set.
				if (mBluetoothLeService != null && isBleConnected == true) {
					mBluetoothLeService.close();
				}
				break;
			}
			return false;
		}
		
	}
	
	
	private void commandWrite(byte[] cmdbuf) {
		mBluetoothLeService.writeCharacteristic(cmdbuf);
	}
	
	/**
	 * Adds a scanned BLE device to the list.
	 * @param device
	 * @return true if the device was already in the list, false otherwise
	 */
	public boolean addDevice(BluetoothDevice device) {
		boolean isContains = mDeviceLists.contains(device);
		if (!isContains) mDeviceLists.add(device);
		return isContains;
	}
	
	/**
	 * Exact, case-sensitive name match. When several devices match, the last one wins. Returns
	 * null when none match.
	 */
	public BluetoothDevice getDevice(String devicename) {
		BluetoothDevice selectDevice = null;
		for (BluetoothDevice device : mDeviceLists) {
			// Unnamed devices report a null name.
			if (device.getName() != null && device.getName().equals(devicename)) {
				selectDevice = device;
			}
		}
		return selectDevice;
	}
	
	public void clearDeviceList() {
		mDeviceLists.clear();
	}
	

	private SHC_BLECallback mBleCallback = null;
	public void regBLECallback(SHC_BLECallback callback) {
		mBleCallback = callback;
	}
	
	/**
	 * 4 is returned when no service is bound. Other values come from BleService.getState.
	 */
	public int getServiceState() {
		if (mBluetoothLeService != null) {
			return mBluetoothLeService.getState();
		} else {
			return 4;
		}
	}

	private BleService.OnSerialListener mSerialListener = new BleService.OnSerialListener() {
		@Override
		public void OnReceivedValues(byte[] values) {
			mBleProcessHandler.obtainMessage(BleProcessHandler.BLE_SERIAL_READ, values).sendToTarget();
		}
	};
	
}
