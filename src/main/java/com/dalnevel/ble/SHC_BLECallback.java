/*
 * Adds service-discovery and disconnect-completed events to the SHC_BTCallback contract.
 */
package com.dalnevel.ble;

import android.content.Intent;

import com.dalnevel.bluetoothservice.SHC_BTCallback;

public interface SHC_BLECallback extends SHC_BTCallback {
	void serviceConnected(Intent serviceIntent);
	void disconnectCompleted();
}
