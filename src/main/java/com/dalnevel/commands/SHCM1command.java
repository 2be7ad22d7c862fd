/*
 * Builds device command byte arrays with SHC_M1 static helpers and passes each one to the
 * registered WritableModule. A caller must call regWritableModule first. Until then, every command
 * method still builds its bytes, but write drops them without error. The public int constants
 * group codes for states, messages, running times and accelerometer ranges. Only the RT_ and
 * ACC_RANGE_ codes are translated into device bytes here.
 */
package com.dalnevel.commands;

import com.dalnevel.protocol.rev4.SHC_M1;

public class SHCM1command {
	public static final String BTADDRESS = "BTADDRESS";

	private static final String VERSION = "1.4.3";
	public static String getVersion() {		return VERSION;	}
	
	private boolean DEBUG = false;
	private final String TAG = "Bluetooth command class";
	/*Bluetooth mode*/ 
	public static final int STATE_CHANGED = 100;
	public static final int STATE_NONE = 101;
	public static final int STATE_CONNECTIONLOST = 102; 
	public static final int STATE_CONNECTING = 103; 
	public static final int STATE_CONNECTED = 104; 
	public static final int STATE_CONNECTFAIL = 105;
	
	public static final int MESSAGE_DATACHANGED = 200;
	public static final int MESSAGE_HEADER_READ = 201;
	public static final int MESSAGE_ECG_READ = 202;
	public static final int MESSAGE_WRITE = 203;
	
	
	
	public static final int PACKET_LENGTH = 10;
	
	public static final int RETRY_MODE = 1;
	public static final int LEADOFF_MODE = 2;
	
	public static final int BLUETOOTH_REQ_ENABLE =3;
	
	public static final int RT_20SEC = 300;
	public static final int RT_30SEC = 301;
	public static final int RT_60SEC = 302;
	public static final int RT_CONTINUE = 303;

	
	public static final int ACC_RANGE_2G = 400;
	public static final int ACC_RANGE_4G = 401;
	public static final int ACC_RANGE_8G = 402;
	public static final int ACC_RANGE_16G = 403;
	
	
	public static interface WritableModule{
		public void writecommand(byte[] command);
	}
	
	/**
	 * Null until regWritableModule runs. Registering again replaces the previous writer.
	 */
	private WritableModule mWritable=null;
	public void regWritableModule(WritableModule writable){
		mWritable = writable;
	}
	
	/**
	 * The null check turns every command into a no-op when no writer is registered.
	 */
	public void write(byte[] out){
		if(mWritable != null)
			mWritable.writecommand(out);
	}
//Command functions	=====================================================
//Start SHC-M1
	public void startAccuStepMode(){		write(SHC_M1.setDataAcquisition((byte)0x07));}
	/**
	 * Each start method differs only in the byte passed to setDataAcquisition. The bytes in this
	 * group cover 0x00 through 0x0A with no duplicates.
	 */
	public void startRtStepMode(){			write(SHC_M1.setDataAcquisition((byte)0x06));}
	public void startHrStressMode(){		write(SHC_M1.setDataAcquisition((byte)0x01));}
	public void startHrECGMode(){			write(SHC_M1.setDataAcquisition((byte)0x02));}
	public void startECGMode(){				write(SHC_M1.setDataAcquisition((byte)0x00));}
	public void startACCMode(){				write(SHC_M1.setDataAcquisition((byte)0x03));}
	public void startECGACCMode(){			write(SHC_M1.setDataAcquisition((byte)0x04));}
	public void startALLMode(){				write(SHC_M1.setDataAcquisition((byte)0x05));}
	public void startFatMassMode(){			write(SHC_M1.setDataAcquisition((byte)0x09));}
	public void startWeightMode(){			write(SHC_M1.setDataAcquisition((byte)0x08));}
	public void startDrinkSmokeMode(){		write(SHC_M1.setDataAcquisition((byte)0x0A));}
//Start a SHC-M1F
	public void startM1FAccuStepMode(){		write(SHC_M1.setCapture((byte)0x07));}
	/**
	 * These call setCapture instead of setDataAcquisition, with the same bytes 0x07 and 0x09 that
	 * the accumulated-step and fat-mass starts use above.
	 */
	public void startM1FFatmass(){			write(SHC_M1.setCapture((byte)0x09));}
	
	public void getDeviceInfo(){
		write(SHC_M1.getDeviceInformation());
	}
	
	public void stopDeviceMode(){		
		write(SHC_M1.stopDevice());	
	}
	
	/**
	 * The narrowing casts keep only the low 8 bits, so an sRate of 300 (0x12C) is sent as 44
	 * (0x2C).
	 */
	public void setDeviceInfo(int sRate, int rTime){
		write(SHC_M1.setupDevice((byte)sRate, (byte)rTime));
	}
	
	/**
	 * Same as setDeviceInfo, but it takes bytes directly, so no truncation happens here.
	 */
	public void setDeviceCmd(byte sRate,  byte rTime){
		write(SHC_M1.setupDevice(sRate, rTime));
	}
	
	public void setUserInfo(){
		//fixed default user profile
		write(SHC_M1.setupUser(1,30,70,180));
	}
	
	/**
	 * Unlike the setAccelerometer overloads, this sends 0xC0 as the first byte and passes no range
	 * byte.
	 */
	public void setInitAccelerometer(){
		//second argument is the threshold
		write(SHC_M1.setupAccelerometer((byte)0xC0,(byte)0x10,(byte)0x00));
	}
	
	/**
	 * Any code other than the four ACC_RANGE_ constants falls back to 0b010, the same byte as
	 * ACC_RANGE_2G. The first byte 0xC1 and the threshold 0x10 are fixed, unlike in the overload
	 * below.
	 */
	public void setAccelerometer(int range){
		byte RANGE = (byte)0b010;
		switch(range){
		case ACC_RANGE_2G: RANGE=(byte)0b010;break;
		case ACC_RANGE_4G: RANGE=(byte)0b100;break;
		case ACC_RANGE_8G: RANGE=(byte)0b1000;break;
		case ACC_RANGE_16G: RANGE=(byte)0b10000;break;
		default: RANGE=(byte)0b010; break;
		}
		write(SHC_M1.setupAccelerometer((byte)0xC1,(byte)0x10,(byte)0x00,RANGE));
	}
	
	/**
	 * Uses the same range mapping, but the caller supplies the threshold byte instead of 0x10.
	 */
	public void setAccelerometer(int range, byte threshold){
		byte RANGE = (byte)0b010;
		switch(range){
		case ACC_RANGE_2G: RANGE=(byte)0b010;break;
		case ACC_RANGE_4G: RANGE=(byte)0b100;break;
		case ACC_RANGE_8G: RANGE=(byte)0b1000;break;
		case ACC_RANGE_16G: RANGE=(byte)0b10000;break;
		default: RANGE=(byte)0b010; break;
		}
		write(SHC_M1.setupAccelerometer((byte)0xC1, threshold ,(byte)0x00,RANGE));
	}
	
	/**
	 * Maps RT_ codes to the second setupDevice byte and fixes the first at 0. For example,
	 * RT_30SEC gives 0x01, and RT_CONTINUE gives 0xff, which is -1 as a Java byte. Unknown codes
	 * fall back to 0x00, the same as RT_20SEC.
	 */
	public void setRunningTime(int rTime){
		byte MIN = (byte)0x00;
		switch(rTime){
		case RT_60SEC: MIN =(byte) 0x02 ; break;
		case RT_30SEC: MIN =(byte) 0x01 ; break;
		case RT_20SEC: MIN =(byte) 0x00 ; break;
		case RT_CONTINUE: MIN =(byte)  0xff ;break;
		default : MIN =(byte)0x00; break;
		}
		write(SHC_M1.setupDevice((byte)0, MIN));
	}
	
	public void getFirmwareInformation(){
		write(SHC_M1.getFirmwareInformation());
	}
	
	/**
	 * The values pass through as ints, and no range check is done here.
	 */
	public void setTime(int hour, int min, int sec){
		write(SHC_M1.setupTime(hour,min,sec));
	}
	
	public void setDate(int year, int month, int day, int dayOfweek){
		write(SHC_M1.setupDate(year,month,day,dayOfweek));
	}
}
