/*
 * Reassembles bytes pushed through mSSI into fixed ten-byte packets and passes each one
 * DataAnalysis accepts to the registered callback. Producers enqueue copies, and run polls the
 * queue in a loop only while isRun is set, so start must come before run or the loop ends at once.
 */
package com.dalnevel.ble;

import android.util.Log;

import com.dalnevel.protocol.rev4.DataAnalysis;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class SHCParserThread implements Runnable {

	private final boolean DEBUG_MODE = true;
	private final int PACKET_LENGTH = 10;
	
	private Queue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();
	public SerialStream mSSI = new SerialStream() {		
		@Override
		public void inputStream(byte[] bytes) {
			// Copying keeps later reuse of the caller's buffer out of the queue.
			mQueue.add(Arrays.copyOf(bytes, bytes.length));
		}
	};	
	private SHC_BLECallback mDataCallback = null;
	
	public void regBLECallback(SHC_BLECallback btCallback) {
		mDataCallback = btCallback;
	}
	
	private volatile boolean isRun = false;
	public void start() { isRun = true; }
	public void stop() { isRun = false; }
	
	private DataAnalysis mDa = new DataAnalysis();
	public void dataClear() { 
		synchronized (mDa) {
			mDa = new DataAnalysis();
		}
	}
	
	@Override
	public void run() {
		byte[] tmpPacket = new byte[PACKET_LENGTH];
		int pos = 0;
		String log = "";
		
		while (isRun) {
			if (!mQueue.isEmpty()) {
				byte[] bytes = mQueue.remove();
				for (byte b : bytes) {
					tmpPacket[pos++] = b;
					log += String.format("%02x ", b);
					
					// A full packet has been collected.
					if (pos == PACKET_LENGTH) {
						if (DEBUG_MODE) Log.d(">>>>>>>>>>>PARSER LOG<<<<<<<<<<<<", log);
						// Boundaries come only from the byte count: a 13-byte chunk completes one
						// packet and leaves 3 bytes waiting for the next chunk.
						if (mDa.checkPacket(tmpPacket, PACKET_LENGTH)) {
							if (mDataCallback != null)	{
								mDataCallback.receiveData(0, mDa.getSHCData());
							}
						}
						pos = 0;
						log = "";
					}
				}
			}
		}

	}

}
