/*
 * Runs as an Android service that keeps a SparseArray of SHC_Device objects, each holding one
 * Bluetooth serial link, keyed by an integer ID the caller chooses. A client binds, gets this
 * object from the binder, registers one callback that every device shares, then calls
 * connectBluetooth with an ID and MAC address. Each command method looks the ID up, builds a
 * packet with SHC_M1 and writes it to that device; SHC_Device.write sends only while the device is
 * in STATE_CONNECTED, so commands to an unconnected device are silently dropped. Connection
 * results and received data come back asynchronously through the callback, not through these
 * methods' return values.
 */
package com.dalnevel.bluetoothservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.dalnevel.protocol.rev4.SHC_M1;

/**
 * 블루투스 서비스 클래스
 *
 */
public class SHC_BTService extends Service{
	/**
	 * Values that getBluetoothState passes through from SHC_Device.setState; a lost connection or
	 * a failed retry moves the device back to connecting on its own.
	 */
	public static final int STATE_NONE = 100;
	public static final int STATE_CONNECTING = 101;
	public static final int STATE_CONNECTED = 102;
	public static final int STATE_CONNECTFAIL = 103;	
	public static final int STATE_CONNECTIONLOST = 104;
	
	public static final int SR_200 = 200;
	public static final int SR_250 = 201;
	public static final int SR_500 = 202;
	public static final int SR_1K = 203;
	
	/**
	 * setRunTime maps these to bytes 0x00, 0x01, 0x02 and 0xFF; any other value is sent as 0x00,
	 * the same as RT_20SEC.
	 */
	public static final int RT_20SEC = 300;
	public static final int RT_30SEC = 301;
	public static final int RT_60SEC = 302;
	public static final int RT_CONTINUE = 303;	
	
	/**
	 * setAccelerometer maps these to range bytes 0x02, 0x04, 0x08 and 0x10; any other value is
	 * sent as 0x02, the same as ACC_RANGE_2G.
	 */
	public static final int ACC_RANGE_2G = 400;
	public static final int ACC_RANGE_4G = 401;
	public static final int ACC_RANGE_8G = 402;
	public static final int ACC_RANGE_16G = 403;		
	
	
	private final String VERSION = "1.41d";

	// binder
	private SHC_BTServiceBinder mBinder = null;

	//service start flag
	private boolean mIsServiceStart = false;
	//devices
	private SparseArray<SHC_Device> mDeviceCollection= null;

	// use call back
	private SHC_BTCallback mCallback = null;

	@Override
	public void onCreate() {
		super.onCreate();

		//service initialize
		mBinder = new SHC_BTServiceBinder();
		// Devices are keyed by the caller's deviceID, not by position, so IDs need not be
		// contiguous.
		mDeviceCollection = new SparseArray<SHC_Device>();
	}// onCreate()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the flag stays
		// true until onDestroy.
		mIsServiceStart = true;

		return START_STICKY;
	}// onStartCommand()

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}// onBind()

	@Override
	public void onDestroy() {
		super.onDestroy();

		mIsServiceStart = false;      // service run flag
		
		// Each disConnect closes the device's sockets and joins its threads, so destruction waits
		// for every connect and receive thread to end before the entries are cleared.
		for(int i=0; i<mDeviceCollection.size(); i++){
			mDeviceCollection.valueAt(i).disConnect();
		}
		mDeviceCollection.clear();
	}// onDestroy()

	/* ================================= *
	 * Class Public Method               *
	 * ================================= */
	//서비스 버전
	public String getVersion(){
		return VERSION;
	}

	//서비스 구동 여부
	public boolean getIsServiceStart(){
		return mIsServiceStart;
	}

	//콜백등록
	public void registerBluetoothCallback(SHC_BTCallback callback){
		// Kept so that devices created later by connectBluetooth get the same callback; devices
		// that already exist are updated in place.
		mCallback = callback;
		for(int i=0; i<mDeviceCollection.size(); i++){
			mDeviceCollection.valueAt(i).registerBluetoothCallback(callback);
		}
	}
	
	//블루투스 상태 조회
	public int getBluetoothState(int deviceID){
		// An unknown ID returns 0, which matches none of the STATE_ codes (100 to 104).
		int result = 0;
		if(getIsExistDeviceID(deviceID)){
			result = mDeviceCollection.get(deviceID).getState();
		}

		return result; 
	}

	//블루투스 연결
	public void connectBluetooth(int deviceID,String mac){
		// Reusing an ID tears the old device down first. The stop packet is written before
		// disConnect because disConnect sets the state to STATE_NONE, after which write would drop
		// it.
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.stopDevice());
			mDeviceCollection.get(deviceID).disConnect();
			mDeviceCollection.remove(deviceID);
		}

		// The callback is attached before connect so that the connected or connectFail event
		// raised from the connect thread reaches it; connect itself returns at once.
		SHC_Device tmpDevice = new SHC_Device(deviceID, mac);
		tmpDevice.registerBluetoothCallback(mCallback);
		mDeviceCollection.append(deviceID, tmpDevice);
		
		tmpDevice.connect();
	}
	
	//연결된 기기 아이디 확인
	public boolean getIsExistDeviceID(int deviceID){
		// indexOfKey returns a negative index when the key is absent.
		boolean result = true;
		int index = mDeviceCollection.indexOfKey(deviceID);
		if(index < 0){
			result = false;
		}

		return result;
	}
	
	//연결된 기기 수
	public int getConnectedDeviceCount(){
		// Counts registered entries, so a device that is still connecting or is retrying after a
		// lost link is counted too.
		return mDeviceCollection.size();
	}

	//수신 데이터 초기화
	public void clearData(int deviceID){
		if(getIsExistDeviceID(deviceID)){
			// Replaces the device's DataAnalysis parser, discarding any partly assembled data.
			mDeviceCollection.get(deviceID).clearData();
		}
	}

	//블루투스 연결 해제
	public void disconnectBluetooth(int deviceID){
		if(getIsExistDeviceID(deviceID)){
			// Unlike connectBluetooth, no stop packet is sent before the link is closed.
			mDeviceCollection.get(deviceID).disConnect();
			mDeviceCollection.remove(deviceID);
		}
	}

	//누적 걸음 모드
	public void startAccuStepMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			// This method and the other start*Mode methods below differ only in the acquisition
			// byte passed to setDataAcquisition.
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)7));
		}
	}
	//실시간 걸음 모드
	public void startRTStepMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)6));
		}
	}
	//PPG, HR, RRI, STRESS
	public void startHrStressMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)1));
		}
	}
	//PPG, HR, RRI, STRESS, HRV, ECG
	public void startHrStressECGMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)2));
		}
	}
	//ECG 적용
	public void startECGMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)0));
		}
	}
	//ACC 알고리즘 적용
	public void startACCMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)3));
		}
	}
	//ECG + ACC 알고리즘 적용
	public void startECGACCMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)4));
		}
	}
	//ALL 적용
	public void startALLMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)5));
		}
	}
	//체지방 측정 명령
	public void startFatMassMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)9));
		}
	}
	//체중 측정 명령
	public void startWeightMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)8));
		}
	}
	//10 Drink&Smoke
	public void startDrinkSmokeMode(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setDataAcquisition((byte)10));
		}
	}	
	
	

	//Device Information
	public void getDeviceInfo(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			// The reply, if any, arrives later through receiveData, not as a return value.
			mDeviceCollection.get(deviceID).write(SHC_M1.getDeviceInformation());
		}
	}
	
	//Stop
	public void stopDevice(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.stopDevice());
		}
	}	

	//Device Initial Set (always sends default sampling rate and run time)
	public void setDeviceInfo(int deviceID, int samplingRate, int runTime) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setupDevice((byte)0x00, (byte)0x00));
		}
	}

	//User Information
	public void setUserInfo(int deviceID, boolean gender, int age, int weight, int height) throws RemoteException{
		byte byteGender = (byte)0xFF;        // 0b11111111 = -1 (Invalid),     0b00000001 = 1 (Man), 0b00000000 = 0 (Woman),
		if(gender){
			byteGender = (byte)0x01;       //남자
		}else{
			byteGender = (byte)0x00;    //여자
		}
		
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setupUser(byteGender, age, weight, height));
		}
	}
	
	//Accelerometer Init
	public void setInitAccelerometer(int deviceID) throws RemoteException{
		// Same packet as setInitAccelerometer(int, byte) with the threshold fixed at 0x10; this
		// uses the three-argument setupAccelerometer, with no range byte.
		byte acc = (byte)0xC0;
		byte threshold = (byte)0x10;   //16
		byte linear = (byte)0x00;		

		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setupAccelerometer(acc, threshold, linear));
		}
	}
	//Accelerometer Init
	public void setInitAccelerometer(int deviceID, byte threshold) throws RemoteException{
		byte acc = (byte)0xC0;
		byte linear = (byte)0x00;
		
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setupAccelerometer(acc, threshold, linear));
		}
	}		


	//Accelerometer Set
	public void setAccelerometer(int deviceID, int range) throws RemoteException{
		// Example: range ACC_RANGE_8G (402) gives byteRange 0x08, while 500 falls to default and
		// gives 0x02.
		byte byteRange = (byte)0x02;
		
		byte acc = (byte)0xC1;
		byte threshold = (byte)0x10;
		byte linear = (byte)0x00;
		
		switch(range){
		case ACC_RANGE_2G:
			byteRange = (byte)0x02;
			break;
		case ACC_RANGE_4G:
			byteRange = (byte)0x04;
			break;
		case ACC_RANGE_8G:
			byteRange = (byte)0x08;
			break;
		case ACC_RANGE_16G:
			byteRange = (byte)0x10;
			break;			
		default:
			byteRange = (byte)0x02;
			break;
		}
		
		
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setupAccelerometer(acc, threshold, linear,byteRange));
		}
	}	
	
	
	//Accelerometer Set
	public void setAccelerometer(int deviceID, int range, byte threshold) throws RemoteException{
		// Same mapping as the overload above, but the caller supplies the threshold instead of the
		// fixed 0x10.
		byte byteRange = (byte)0x02;
		
		byte acc = (byte)0xC1;
		byte linear = (byte)0x00;
		
		switch(range){
		case ACC_RANGE_2G:
			byteRange = (byte)0x02;
			break;
		case ACC_RANGE_4G:
			byteRange = (byte)0x04;
			break;
		case ACC_RANGE_8G:
			byteRange = (byte)0x08;
			break;
		case ACC_RANGE_16G:
			byteRange = (byte)0x10;
			break;			
		default:
			byteRange = (byte)0x02;
			break;
		}
		
		
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setupAccelerometer(acc, threshold, linear,byteRange));
		}
	}		

	//RunTime Set
	public void setRunTime(int deviceID, int runTime) throws RemoteException{
		// The sampling-rate byte is always 0x00, so every run-time change also resends it as 0x00;
		// for example, RT_CONTINUE (303) sends 0x00 and 0xFF.
		byte byteSamplingRate = (byte)0x00;
		byte byteRunTime = (byte)0;
		
		switch(runTime){
		case RT_20SEC:
			byteRunTime = (byte)0x00;
			break;
		case RT_30SEC:
			byteRunTime = (byte)0x01;
			break;
		case RT_60SEC:
			byteRunTime = (byte)0x02;
			break;
		case RT_CONTINUE:
			byteRunTime = (byte)0xFF;
			break;			
		default:
			byteRunTime = (byte)0x00;
			break;
		}
		
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setupDevice(byteSamplingRate,byteRunTime));
		}
	}	
	
	//Firmware Version
	public void getFirmwareInformation(int deviceID) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.getFirmwareInformation());
		}
	}
	
	//Time Set
	public void setTime(int deviceID, int hour, int min, int sec) throws RemoteException{
		// The values go to SHC_M1.setupTime unchecked.
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setupTime(hour, min, sec));
		}
	}
	
	//Date Set
	public void setDate(int deviceID,int year, int month, int day, int dayOfweek) throws RemoteException{
		if(getIsExistDeviceID(deviceID)){
			mDeviceCollection.get(deviceID).write(SHC_M1.setupDate(year, month, day, dayOfweek));
		}
	}	
	
	/* ============================ *
	 * Inner class SHC_BTServiceBinder *
	 * ============================ */
	public class SHC_BTServiceBinder extends Binder {
		// SHC_BTService obj 넘겨줌
		public SHC_BTService getService() {
			// Hands the bound client the service object itself, so the client calls its methods
			// directly; a plain Binder like this works only for clients in the same process.
			return SHC_BTService.this;
		}// getService()
	}// class SHC_BTServiceBinder
}
