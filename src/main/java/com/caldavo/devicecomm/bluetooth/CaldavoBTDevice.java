package com.caldavo.devicecomm.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

// Caldavo Bluetooth Device
public class CaldavoBTDevice {
	
	/**
	 * Standard Serial Port Profile service UUID, used to open an RFCOMM stream socket to the
	 * device.
	 */
	public static UUID sSerialPortUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public CaldavoBTDevice(){
		
	}
	
	public String GetName(){
		return mDeviceName;
	}
	
	public boolean IsPaired(){
		return mIsPaired;
	}
	
	/**
	 * mDevice must already be set. connect() blocks until the link is up or fails. A socket from
	 * an earlier Connect is closed first. Returns false on IOException and leaves mSocket holding
	 * the unconnected socket, closed.
	 */
	public boolean Connect(){
		boolean success = true;
		if (mSocket != null)
			Disconnect();
		try{
			Log.d("Req Socket:", sSerialPortUUID.toString());
			mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(sSerialPortUUID);

			Log.d("Connect:", mDeviceName);
			mSocket.connect();
		}
		catch (IOException io){
			Log.d("Connect Exception:", io.getMessage());
			success = false;
			if (mSocket != null)
				Disconnect();
		}
		return success;	
		
	}

	/**
	 * Needs a prior Connect() so that mSocket is set. Returns false if closing throws.
	 */
	public boolean Disconnect(){
		boolean success = true;
		try{
			mSocket.close();
		}
		catch (IOException io){

			success = false;
		}
		return success;
		
	}

	public boolean IsConnected(){
		return mSocket.isConnected();
	}
	
	/**
	 * Returns pBuf.length when the whole buffer was written, or -1 on IOException.
	 */
	public int Write(byte[] pBuf){
		int ret = 0;
		try{
			mSocket.getOutputStream().write(pBuf);
		}
		catch(IOException io){
			ret = -1;
		}
		
		return (ret == -1) ? -1: pBuf.length;
	}
	
	/**
	 * Returns the byte count from the stream, or -1 on IOException or end of stream.
	 */
	public int Read(byte[] pBuf){
		int ret = 0;
		try{
			ret = mSocket.getInputStream().read(pBuf);
		}
		catch(IOException io){
			ret = -1;
		}
		
		return ret;
	}
	
	public BluetoothDevice mDevice;
	public BluetoothSocket mSocket;
	public boolean mIsPaired;
	public String mDeviceName;
}
