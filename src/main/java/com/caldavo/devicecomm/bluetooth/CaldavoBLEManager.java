package com.caldavo.devicecomm.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caldavo.devicecomm.android.AndroidPermissionsManager;
import com.caldavo.devicecomm.android.AndroidVersionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Manager for all Android related Bluetooth LE functions that the app needs to use.
 */
public class CaldavoBLEManager implements CaldavoBTListenerReceiver {
	
	private final static String TAG         = "CaldavoBLEMgr";
	private final static String TAG_RSSI    = "CaldavoBLERSSI";                

	public static CaldavoBLEManager  sInstance       = null;
	private BluetoothAdapter       mAdapter        = null;
	private boolean                mAttached       = false;
	private Context                mContext        = null;
	private APIWrapperInterface    mApiWrapper     = null;   // API level wrapper, created during attach.
	private BLEManagerState        mState          = BLEManagerState.BLE_STATE_STOPPED;
	private AndroidPermissionsManager.PermissionRequestState mPermissionRequestState = AndroidPermissionsManager.PermissionRequestState.NONE;

	
	private HashSet<CaldavoBLEDevice> mDevices = new HashSet<CaldavoBLEDevice>();   // Maintain an internal list of all of the discovered BLE devices.
	
	
	public enum BLEManagerState
	{
		BLE_STATE_SCANNING,
		BLE_STATE_SCANREQUESTED,    // A scan was requested while the LE scanner was unavailable; the scan is
									// started once the adapter reports it is on.
		BLE_STATE_STOPPED
	}
	
	// - - - - - - - - - - - - - - - - - - - -
	private boolean ProcessScanRecord(BluetoothDevice device, byte[] scanRecord,  int rssi) {
		boolean isNewDeviceFound = false;
		
		String deviceAddress = device.getAddress();
		
		CaldavoBLEScanParser parser = CaldavoBLEScanParser.GetInstance();
		ArrayList <CaldavoBLEScanParser.SRElement> srl = parser.ParseScanRecords(scanRecord);
		String deviceName    = parser.ParseListForName(srl);
		int    txPower    = parser.ParseListForTxPower(srl);
		
		// The MAC address is the best derivation of a unique Id that we have going for us.
		// We'll use the device name as well for some extra reliability, but we'll primarily
		// key our discovery list off the MAC address.
		int uniqueIDFromMacAddress = parser.ExtractUniqueIDFromMacAddr(device.getAddress());
		int uniqueIDFromDeviceName = parser.ExtractUniqueIDFromDevName(deviceName);

		if ( deviceName != null && !deviceName.isEmpty() ) {
			// Only names that carry a unique ID have to match the MAC address.
			if (uniqueIDFromDeviceName == -1 || uniqueIDFromMacAddress == uniqueIDFromDeviceName) {
				boolean loggedDataExists = false;
				boolean isLogging = false;
				int    ifaceSubType = 0;

				// Look in our mDevices list for a matching record, compared by mac address.
				// A known device only gets its flags and RSSI refreshed.
				CaldavoBLEDevice foundCaldavoDevice = null;
				for( CaldavoBLEDevice d : mDevices){
					if (d.GetDeviceAddress().equals(deviceAddress)) {
						foundCaldavoDevice = d;
						// extract Caldavo-specific flags 
						loggedDataExists = parser.GetHasLoggedData(deviceName);
						isLogging = parser.GetIsLogging(deviceName);
						ifaceSubType = parser.GetIfaceSubType(deviceName);
						d.SetHasLoggedData (loggedDataExists);
						Log.v(TAG_RSSI, String.format("%s RSSI: %02d, TxPower: %02d", deviceName, rssi, txPower ));
						foundCaldavoDevice.UpdateDeviceFlags(loggedDataExists, isLogging, ifaceSubType);
						foundCaldavoDevice.UpdateRSSI( rssi, txPower );
						return false;
					}
				}
				
				if ( parser.IsCaldavoName(deviceName) ) {
					// A new Caldavo-looking name is added to our list and reported as a new device
					int ifaceID = parser.GetCaldavoIfaceID(deviceName);
					String caldavoDeviceName = parser.GetCaldavoName(deviceName);		
					loggedDataExists = parser.GetHasLoggedData(deviceName);
					Log.d(TAG, "Found device: name=" + caldavoDeviceName + ", addr=" + deviceAddress
							+ " ifID = " + Integer.toString(ifaceID)+ ", hasLoggedData: " + loggedDataExists);
					foundCaldavoDevice = new CaldavoBLEDevice(mContext, device, ifaceID, mAdapter, caldavoDeviceName);
					foundCaldavoDevice.SetHasLoggedData(loggedDataExists);
					mDevices.add( foundCaldavoDevice );
					isNewDeviceFound = true;
					foundCaldavoDevice.UpdateRSSI( rssi, txPower );
				} else if (parser.IsOhausName(deviceName)  || parser.IsAdamName(deviceName) || parser.IsSpectrometerName(deviceName) || parser.IsPolarName(deviceName)) {
					int ifaceID = parser.GetCaldavoIfaceID(deviceName); 
					Log.d(TAG, "Found device: name=" + deviceName + ", addr=" + deviceAddress+
							" ifID = " + Integer.toString(ifaceID));
					foundCaldavoDevice = new CaldavoBLEDevice(mContext, device, ifaceID, mAdapter, deviceName); 
					mDevices.add( foundCaldavoDevice );
					isNewDeviceFound = true;
					foundCaldavoDevice.UpdateRSSI( rssi, txPower );
					
				} else if (parser.IsPS550(deviceName)) {									
						Log.d(TAG, "Found device: name=" + deviceName + ", addr=" + deviceAddress+
								" ifID = " + Integer.toString(22)); // BLE PS550 order!!
						foundCaldavoDevice = new CaldavoBLEDevice(mContext, device, 22, mAdapter, deviceName); // BLE PS550 order!!
						mDevices.add( foundCaldavoDevice );
						isNewDeviceFound = true;
						foundCaldavoDevice.UpdateRSSI( rssi, txPower );
					
				} else if (parser.IsPolarName(deviceName)) {
					int ifaceID = parser.GetCaldavoIfaceID(deviceName);
					foundCaldavoDevice = new CaldavoBLEDevice(mContext, device, ifaceID, mAdapter, deviceName); 
					mDevices.add( foundCaldavoDevice );
					foundCaldavoDevice.UpdateRSSI( rssi, txPower );
				}
			}
		}
	
		return isNewDeviceFound;
	}
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - -
	private CaldavoBLEDevice FindDevice( BluetoothDevice device ){
		CaldavoBLEDevice foundCaldavoDevice = null;

		if ( device != null ) {
			String macAddr = device.getAddress();
			if (!macAddr.isEmpty()) {
				for( CaldavoBLEDevice d : mDevices){
					if (d.GetDeviceAddress().equals(macAddr)) {
						foundCaldavoDevice = d;
						break;
					}
				}
			}
		}
		return foundCaldavoDevice;
	}
	
	// ##########################################################################################
	// Public API
	// ##########################################################################################
	

	@Override
	public void onBTEvent(CaldavoBTListener.CaldavoBTEventID event, Context context, Intent intent) {
		
		switch ( event ) {
		
			case BTADAPTER_ON:
			{
				// If we find the BT adapter is on, and we're not attached, just do an
				// attach right here since we can't be certain of the order of this event.
				if (!mAttached){
					attach( context );
				}

				if ( mState == BLEManagerState.BLE_STATE_SCANREQUESTED ) {
					// A scan was requested before the adapter came on; start it now.
					StartDiscovery();
				}
	
				Log.i(TAG, "Received BTADAPTER_ON");
				break;
			}
			
			case BTADAPTER_OFF:
				Log.i(TAG, "Received BTADAPTER_OFF");
				break;
	
			case BTDEVICE_CONNECT:
			{
				BluetoothDevice btdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				CaldavoBLEDevice d = FindDevice(btdevice);
				if ( d == null ) {
					break;
				}
				Log.i(TAG, "Received BTDEVICE_CONNECT for " + d.GetDeviceName() + " " + d.GetDeviceAddress() );
			}
			break;
			
			case BTDEVICE_DISCONNECT:
				Log.i(TAG, "Received BTDEVICE_DISCONNECT");
				BluetoothDevice btdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				CaldavoBLEDevice d = FindDevice(btdevice);
				if ( d == null ) {
					break;
				}
							
				String name = d.GetDeviceName();
				int connectionState = d.GetConnectionState();

				if (connectionState == BluetoothProfile.STATE_DISCONNECTED ||
					connectionState == BluetoothProfile.STATE_DISCONNECTING ) {
					// If we're not connected or are currently disconnecting, we don't need to do anything
					Log.i(TAG, "BTDEVICE_DISCONNECT while disconnected, no action taken");
				} else {
					Log.i(TAG, "BTDEVICE_DISCONNECT while connected, firing error");

				}
				break;
				
			default:
				Log.w(TAG, "Received unknown BT event");
				break;
		}
	}

	@Override
	public String getName() {
		return TAG;
	}
	
	public void attach( Context context){
		if ( mAttached ) {
			return;
		}
		
		mContext = context;
		CaldavoBTListener.GetInstance().addListener(this);
		
		// The LE scanning API is only used on API 18 and up, through the API wrapper.
		if (AndroidVersionHelper.isApi18Available()){
			// get a local copy of the bluetooth adapter from the os
			mAdapter = BluetoothAdapter.getDefaultAdapter();
			
			// can we find one?
			if (mAdapter == null) {
				// If the adapter end up null, this prevents us from doing anything else
				Log.d(TAG, "attach: No adapter found");
				return;
			}
			mAttached = true;
			mApiWrapper = new ApiWrapper();
			mAttached = mApiWrapper.attach();  // stays true only if the wrapper attach succeeds.
		}
		Log.d( TAG, "attach BLE mgr: succeeded =" + mAttached );
	}

	// cleans up all of the handles
	public void detach( ){
		mAttached = false;
		mContext = null;
		mAdapter = null; 
		CaldavoBTListener.GetInstance().removeListener(this);
		if ( mApiWrapper != null ) {
			mApiWrapper.detach();
			mApiWrapper = null;
		}
		
		Log.d (TAG, "Detach BLE mgr" + mAttached);
		
	}
	
	public static CaldavoBLEManager GetInstance(){
		if (sInstance == null){
			sInstance = new CaldavoBLEManager();
		}
		return sInstance;
	}
	
	public void onRequestPermissionsResult(boolean allowed ) {
		if (allowed) {
			mPermissionRequestState = AndroidPermissionsManager.PermissionRequestState.ALLOWED;	
		} else {
			mPermissionRequestState = AndroidPermissionsManager.PermissionRequestState.DENIED;	
		}
	}
	
	public void StartDiscovery()
	{
		
		if (mAdapter == null) {
			Log.d( TAG, "StartDiscovery: No Bluetooth LE adapter found");
			return;
		}
		
		if (!mAdapter.isEnabled()) {
			Log.d( TAG, "StartDiscovery: Bluetooth adapter is not enabled" );
			return;
		}
		
		// The attach may not have completed before this function is called,
		// so try it here.
		if (!mAttached && ( mContext != null) ) {
			attach (mContext);
			Log.d(TAG, "StartDiscovery attempt to attach: " + mAttached );
		}

		if (AndroidVersionHelper.isApi23Available()) {
			// From API 23 on, BLE scanning needs the runtime permission.
			if (mPermissionRequestState == AndroidPermissionsManager.PermissionRequestState.DENIED) {
				// The user denied the permissions requested, bug out.
				Log.w(TAG, "Permissions have been denied");
				return;
			} else  {
				if ( !AndroidPermissionsManager.GetInstance().CheckPermitBLE() ) {
					return;
				}
				
				Log.v(TAG, "Permissions have been granted");
			}
		}
		
		// Delegate to the mApiWrapper to plumb the correct Android code.
		if (mApiWrapper != null){
			mApiWrapper.StartScan();
		} else {
			Log.d(TAG, "StartDiscovery: Android Version too old, not started");
		}
	}
	
	public void StopDiscovery() {
		if (mAdapter == null) {
			Log.d( TAG, "StopDiscovery: No Bluetooth adapter found");
			return;
		}
		
		// Delegate to the mApiWrapper to plumb the correct Android code.
		if (mApiWrapper != null){
			mApiWrapper.StopScan();
		} 
	}

	public boolean IsBLEOnAndAuthorized()
	{
		return (mAdapter != null) && mAdapter.isEnabled();
	}
	
	public boolean DoSyncAdvert( String deviceName){
		Log.d(TAG, "DoSyncAdvert: name = " + deviceName);
		boolean bResult = false;
		
		if (mAdapter == null) {
			Log.d( TAG, "DoSyncAdvert: No Bluetooth adapter found");
			return bResult;
		}

		// Delegate to the mApiWrapper to plumb the correct Android code.
		if (mApiWrapper != null){
			bResult = mApiWrapper.DoSyncAdvert(deviceName);
		} else {
			Log.d( TAG, "DoSyncAdvert: No API wrapper found");
		}
		
		return bResult;
	}
	
	// Delete the device from the java device list
	public void DeleteDevice (int deviceHash)
	{
		for( CaldavoBLEDevice d : mDevices){
			int dhc = d.GetDevice().hashCode();
			if (d != null && dhc == deviceHash){	
				Log.i(TAG, "    Delete Device: removing expired device " + d.GetDeviceName() + " from Java side, unique ID is " +Integer.toString(deviceHash)); 
				mDevices.remove(d);
				break;
			}
		}
	}

	// ##########################################################################################
	// "Private" inner classes and code for API level 18 and up...
	// ##########################################################################################
	
	//
	// API Wrapper Interface
	//    Designed to be used with android.os.Build.VERSION.SDK_INT
	//    or with the AndroidVersionHelper class providing pre-made
	//    checks against specific version codes.
	//
	private interface APIWrapperInterface {
		public boolean attach();
		public void detach();
		public void StartScan();
		public void StopScan();
		public boolean DoSyncAdvert(String deviceName);
	}

	private class ApiWrapper implements APIWrapperInterface {

		private BluetoothLeScanner mLeScanner = null;

		private AdvertiseCallback mAdvertiseCallback21 = new AdvertiseCallback() {};

		private ScanCallback mLeScanCallback21 = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				
				BluetoothDevice device = result.getDevice();
				ScanRecord sr = result.getScanRecord();
				if (sr == null) {
					return;
				}
				byte[] scanRecord = sr.getBytes(); 
				int rssi = result.getRssi();
					
				ProcessScanRecord(device, scanRecord, rssi );
			}


			// We don't currently use this functionality; when it's called, we should get a list of results
			// but then we'd have to process and parse them out.
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				Log.i(TAG, "Ble Batch Scan Results are available, but I'm not doing anything about it...");
			}

			@Override
			public void onScanFailed(int errorCode) {               
				String msg;
				switch( errorCode){
				case SCAN_FAILED_ALREADY_STARTED:
					msg = "Scan failed: already started.\n";
					break;
				case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
					msg = "Scan failed: app registration failed.\n";
					break;
				case SCAN_FAILED_FEATURE_UNSUPPORTED:
					msg = "Scan failed: feature unsupported.\n";
					break;
				case SCAN_FAILED_INTERNAL_ERROR:
					msg = "Scan failed: internal error.\n";
					break;
				default:
					msg = "unknown error";
				}
				Log.w (TAG, "onScanFailed with error " + msg);            
			};

		};
		
		private ApiWrapper() {     
			Log.i(TAG,"BLE: Using API 21 wrapper");
		}

		@Override
		public boolean attach() {
			mLeScanner = mAdapter.getBluetoothLeScanner();
			if (mLeScanner == null) {
				Log.d( TAG, "Api21Wrapper: Bluetooth Le Scanner not found");
				return false;
			}
			
			Log.d(TAG, "BLE: attach API 21 wrapper");	
			return true; 
		}
		
		@Override
		public void detach() {
			Log.d(TAG, "BLE: detach API 21 wrapper");
			this.mLeScanner = null;
		}
		
		@Override
		public void StartScan()
		{
			if ( mLeScanner == null ) {
				mState = BLEManagerState.BLE_STATE_SCANREQUESTED;
				
			} else {
				ArrayList <ScanFilter> bleScanFilters  = new ArrayList<ScanFilter>();
				ScanSettings scanSettings = new ScanSettings.Builder().
						setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).
						build();
				
				try {
					mLeScanner.startScan(bleScanFilters, scanSettings, mLeScanCallback21);
				} catch(IllegalArgumentException e){
					Log.d(TAG, "Illegal Argument Exception attempting to start BluetoothLeScanner (API21)");
				}
				mState = BLEManagerState.BLE_STATE_SCANNING;
				Log.d(TAG, "StartDiscovery using BluetoothLeScanner (API 21)");
			}
		}
		
		@Override
		public void StopScan()
		{
			mState = BLEManagerState.BLE_STATE_STOPPED;
			if (mLeScanner != null) {
				mLeScanner.stopScan(mLeScanCallback21);
				Log.d(TAG, "StopDiscovery using BluetoothLeScanner (API21)");
			}
		}

		@Override 
		public boolean DoSyncAdvert(String deviceName) { 
			BluetoothLeAdvertiser advertiser = mAdapter.getBluetoothLeAdvertiser();
			
			if (advertiser == null) {
				Log.d( TAG, "DoSyncAdvert could not find advertiser (API21)");
				return false;
			}
			
			AdvertiseSettings settings = new AdvertiseSettings.Builder()
	                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
	                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
	                .setConnectable(false)
	                .build();
	                        					
			String adapterName = mAdapter.getName();   // the phone's own name, given back below
			int nAttempts = 8;
			for (int i = 0; i < nAttempts; i++){
				String nextName = deviceName + i;
				mAdapter.setName(nextName);

				AdvertiseData data = new AdvertiseData.Builder()
					.setIncludeDeviceName(true)
					.build();
                advertiser.startAdvertising(settings, data, mAdvertiseCallback21);
                try {
                	Thread.sleep(400);   // broadcast each name for 400 msec.
                } catch (InterruptedException ex2) {
                	// ignored, advertising just ends early
                }
				advertiser.stopAdvertising(mAdvertiseCallback21);
			}
			mAdapter.setName(adapterName);
				
			return true;
		}
	}
}
