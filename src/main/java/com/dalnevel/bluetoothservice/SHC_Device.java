package com.dalnevel.bluetoothservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dalnevel.protocol.rev4.DataAnalysis;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class SHC_Device {
	private final String TAG = "Bluetooth Device class";

	/**
	 * The receive loop reads exactly this many bytes before handing them to checkPacket.
	 */
	private final int PACKET_LENGTH = 10;
	/**
	 * Retries run while the count is at most this, so up to 6001 attempts. Reaching
	 * STATE_CONNECTED resets the count.
	 */
	private final int RECONNECT_MAX = 6000;

	//connect thread and data send/get thread UUID
	private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private int mDeviceID = 0;
	private int mState = 0;
	private String mDeviceAddress = "";

	// use call back
	private SHC_BTCallback mCallback = null;

	//bluetooth Adapter
	private BluetoothAdapter mBTAdapter = null; 

	//use Thread Object
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;

	//stop flag for the receive loop
	private volatile boolean mIsStop = false;

	private int mReconnectCount = 0;
	private boolean mIsReconnect = false;    

	public SHC_Device(int id, String address){
		mDeviceID = id;
		mDeviceAddress = address;
	}
	
	public void registerBluetoothCallback(SHC_BTCallback callback){
		mCallback = callback;
	}

	public int getState(){
		return mState;
	}	
	
	/**
	 * When already connected, this only repeats the connected callback and opens no new socket.
	 */
	public void connect(){
		if(mState == SHC_BTService.STATE_CONNECTED){
			if(mCallback != null){
				mCallback.connected(mDeviceID);
			}			
		}else{
			bluetoothInit();
			deviceConnect();
		}
	}

	private void deviceConnect(){
		//get remote device by bluetooth address
		BluetoothDevice device = mBTAdapter.getRemoteDevice(mDeviceAddress);

		// Drops any pending attempt and any open connection, so at most one thread of each kind
		// exists.
		if(mState == SHC_BTService.STATE_CONNECTING){
			if(mConnectThread != null){
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}

		//bluetooth connect
		if(mConnectedThread != null){
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		setState(SHC_BTService.STATE_CONNECTING);

		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	public void disConnect(){
		// Set first so the receive loop ends at its next check, and a connect that fails from
		// here on starts no retry.
		mIsStop = true;
		mIsReconnect = false;
		setState(SHC_BTService.STATE_NONE);

		try {
			// Each socket is closed before the join, so a blocked connect or read ends. The connect
			// thread clears the field itself when it ends, hence the copy.
			ConnectThread connectThread = mConnectThread;
			if (connectThread != null) {
				connectThread.cancel();
				connectThread.join();
				mConnectThread = null;
			}

			if (mConnectedThread != null) {
				mConnectedThread.cancel();
				mConnectedThread.join();
				mConnectedThread = null;
			}
		}catch(Exception e){
		}
	}

	private void bluetoothInit(){
		// bluetooth라이브러리 seting
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		// Cleared again so that a device reconnected after disConnect receives data.
		mIsStop = false;
		setState(SHC_BTService.STATE_NONE);
	}

	private void setState(int state){
		mState = state;

		switch(mState){		
		case SHC_BTService.STATE_NONE:
			break;
		case SHC_BTService.STATE_CONNECTED:
			mIsReconnect = false;
			mReconnectCount = 0;
			break;
		// A failed connect is retried only after a lost connection. A failed first connect is
		// reported without a retry.
		case SHC_BTService.STATE_CONNECTFAIL:
			if(mIsReconnect){
				reconnect();
			}
			break;
		case SHC_BTService.STATE_CONNECTIONLOST:
			mIsReconnect = true;
			reconnect();
			break;
		}
	}

	private void reconnect(){
		if(mReconnectCount <= RECONNECT_MAX){
			// The count rises and is reported before connect, so the first retry reports 1 even
			// when the attempt fails and retries at once.
			mReconnectCount++;
			if(mCallback != null){
				mCallback.reconnect(mDeviceID, mReconnectCount);
			}
			connect();
		}
	}

	public synchronized void write(byte[] out){
		if(mState == SHC_BTService.STATE_CONNECTED){
			mConnectedThread.write(out);
		}
	}

	public void clearData(){
		if(mConnectedThread != null){
			mConnectedThread.dataClear();
		}
	}

	protected synchronized void deviceConnected(BluetoothSocket Socket, BluetoothDevice device){

		if(mConnectThread != null){
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if(mConnectedThread != null){
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// State is set before the callback, so commands sent from connected() are written.
		setState(SHC_BTService.STATE_CONNECTED);

		mConnectedThread = new ConnectedThread(Socket);
		mConnectedThread.start();      //connect success!

		if(mCallback != null){
			mCallback.connected(mDeviceID);
		}
	}

	protected void connectFail(int deviceID){
		// setState starts the retry first, so listeners get reconnect before connectFail.
		// connectionLost follows the same order.
		setState(SHC_BTService.STATE_CONNECTFAIL);
		if(mCallback != null){
			mCallback.connectFail(mDeviceID);
		}
	}

	protected void connectionLost(){
		setState(SHC_BTService.STATE_CONNECTIONLOST);

		if(mCallback != null){
			mCallback.connectionLost(mDeviceID);
		}
	}

	private class ConnectThread extends Thread{
		private BluetoothSocket mmSocket = null;
		private BluetoothDevice mmDevice = null;

		private ConnectThread(BluetoothDevice device){
			mmDevice = device;

			//get bluetooth socket
			try{
				mmSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
			}catch(IOException e){
			}
		}

		public void run(){
			setName("Bluetooth Connect");
			// A socket that could not be created is reported as a failed connect.
			boolean isConnect = mmSocket != null;

			// cancel discovery 
			mBTAdapter.cancelDiscovery();

			//connect
			try{
				if(isConnect) mmSocket.connect();
			}catch(IOException e){
				isConnect = false;
				try{
					mmSocket.close();
				}catch(IOException e2){
				}
			}

			// Cleared under the device lock before reporting, so deviceConnected does not close
			// the socket it is handed.
			synchronized (SHC_Device.this) {
				mConnectThread = null;
			}

			if(isConnect){
				deviceConnected(mmSocket, mmDevice);
			}else{
				connectFail(mDeviceID);
			}
		}

		private void cancel(){
			try{
				mmSocket.close();
			}catch (IOException e){
			}
		}
	}

	private class ConnectedThread extends Thread{
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private DataAnalysis mDa = new DataAnalysis();

		private void dataClear(){
			synchronized(mDa){
				// A fresh analyser drops any partial state left from earlier packets.
				mDa = new DataAnalysis();
			}
		}

		private ConnectedThread(BluetoothSocket socket){
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try{
				// save inputstream and outputstream
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}catch(IOException e){
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run(){
			byte[] tmpPacket = new byte[PACKET_LENGTH];

			while(mIsStop == false){
				try{
					for(int i=0; i<PACKET_LENGTH; i++){
						tmpPacket[i] = (byte)mmInStream.read();
					}

					synchronized(mDa){
						if(mDa.checkPacket(tmpPacket, PACKET_LENGTH)){
							if(mCallback != null){
								mCallback.receiveData(mDeviceID, mDa.getSHCData());
							}
						}
					}
				}catch(IOException e){
					// Any read error closes the streams and reports a lost connection, which
					// starts reconnecting; the error that disConnect's close causes is not reported.
					cancel();
					if(mIsStop == false) connectionLost();
					break;
				}
			}
		}

		private void write(byte[] buffer){
			try{
				// Write errors are ignored; a broken link is reported through the read loop.
				mmOutStream.write(buffer);
			}catch(IOException e){
			}
		}

		private void cancel(){
			try{
				mmSocket.close();
				mmInStream.close();
				mmOutStream.close();
			}catch(IOException e){
			}
		}
	}
}
