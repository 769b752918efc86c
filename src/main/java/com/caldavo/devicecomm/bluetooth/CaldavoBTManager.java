/*
 * Lists the phone's bonded Bluetooth devices as CaldavoBTDevice objects and starts or stops device
 * discovery. Everything goes through one default adapter, held in a static field and resolved when
 * the class loads.
 */
package com.caldavo.devicecomm.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CaldavoBTManager{
	
	public static CaldavoBTManager GetInstance(){
		
		if(sInstance == null)
			sInstance = new CaldavoBTManager();
		
		return sInstance;
	}
	
	public CaldavoBTDevice[] GetDevices(){
		
		Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
		
		CaldavoBTDevice caldavoDevice = null;
		
		Iterator<BluetoothDevice> itr = devices.iterator();
		int index = 0;
		
		// The array is sized for every bonded device, but only named ones are stored, packed at
		// the front. Example: three bonded devices, one unnamed, gives [a, b, null].
		CaldavoBTDevice[] caldavoDevices = new CaldavoBTDevice[devices.size()];
		while(itr.hasNext()){
			BluetoothDevice device = itr.next();
			

			// only Bluetooth devices which have a name are listed
			if(device.getName() != null) {
				caldavoDevice = new CaldavoBTDevice();
				caldavoDevice.mDevice = device;
				caldavoDevice.mIsPaired = true;
				caldavoDevice.mDeviceName = caldavoDevice.mDevice.getName();

				caldavoDevices[index] = caldavoDevice;
				index++;
			}
		}
		
		return caldavoDevices;
	}
	
	public void StartDiscovery(){
		// A scan already running is cancelled before the discovered set is cleared and a new scan
		// starts.
		StopDiscovery();
		
		mDiscoveredDevices.clear();
		mAdapter.startDiscovery();
		
	}
	
	public void StopDiscovery(){
		if(mAdapter.isDiscovering()){
			mAdapter.cancelDiscovery();
		}			
	}

	public static BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	public static Set<CaldavoBTDevice> mDiscoveredDevices = new HashSet<CaldavoBTDevice>();
	public static CaldavoBTManager sInstance;
	
}
