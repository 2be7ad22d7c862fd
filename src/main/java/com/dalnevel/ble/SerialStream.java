/*
 * Single-method sink through which raw received bytes are pushed.
 */
package com.dalnevel.ble;

public interface SerialStream {
	void inputStream(byte[] bytes);
}
