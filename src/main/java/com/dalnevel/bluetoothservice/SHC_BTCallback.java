package com.dalnevel.bluetoothservice;

import com.dalnevel.protocol.rev4.SHC_M1;

public interface SHC_BTCallback {
	/**
	 * bluetooth 연결되었을 때 connected가 호출된다.
	 */
	void connected(int deviceID);
	/**
	 * bluetooth 연결이 종료되었을 때 connectionLost가 호출된다.
	 */
	void connectionLost(int deviceID);
	/**
	 * 데이터를 받으면 receiveData가 호출된다.
	 */
	void receiveData(int deviceID, SHC_M1.SHC_Data data);
	
	void connectFail(int deviceID);
	
	/**
	 * Called on each retry after a lost connection; count starts at 1 and rises by one per
	 * attempt.
	 */
	void reconnect(int deviceID, int count);
}
