/*
 * Turns Android Bluetooth broadcasts into a small set of events and hands each one to registered
 * listeners. An onReceive call maps the intent's action, and for adapter changes its state extra,
 * onto a CaldavoBTEventID. Events that map to BTEVENT_UNKNOWN go nowhere. Listeners are kept in
 * the singleton from GetInstance(), so they must be added there to be reached.
 */
package com.caldavo.devicecomm.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

/**
 * Listens for BTAdapter messages and distributes to registered listeners
 */
public class CaldavoBTListener extends BroadcastReceiver {
	/**
	 * Listeners in the order they were added; onReceive calls them in this order.
	 */
	private ArrayList<CaldavoBTListenerReceiver> mListeners = new ArrayList<CaldavoBTListenerReceiver>();
	
	public CaldavoBTListener(){
		
	}
	
	/**
	 * BTEVENT_UNKNOWN marks broadcasts that are not passed on to listeners.
	 */
	public enum CaldavoBTEventID {
		BTADAPTER_ON, 
		BTADAPTER_OFF, 
		BTDEVICE_CONNECT, 
		BTDEVICE_DISCONNECT,
		BTEVENT_UNKNOWN
		} 

	/**
	 * Creates the shared instance on first use and returns that same object afterwards.
	 */
	public static CaldavoBTListener GetInstance(){
		if(sInstance == null) {
			sInstance = new CaldavoBTListener();
			Log.v(TAG, "Created new instance");
		}
		
		return sInstance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts as unknown, so an action that matches no branch below dispatches nothing.
		CaldavoBTEventID eventid = CaldavoBTEventID.BTEVENT_UNKNOWN;
		String action = intent.getAction();
		// Adapter state broadcasts usually carry no device, so dev can be null here.
		BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		
	    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
	      // A missing state extra gives -1, which matches neither check below and so stays
	      // unknown.
	      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
	      
	      // Only the settled states count: STATE_TURNING_ON or STATE_TURNING_OFF yields
	      // BTEVENT_UNKNOWN and reaches no listener.
	      eventid = (state == BluetoothAdapter.STATE_ON)
	              ? CaldavoBTEventID.BTADAPTER_ON
	              : (state == BluetoothAdapter.STATE_OFF)
	              ? CaldavoBTEventID.BTADAPTER_OFF 
	              : CaldavoBTEventID.BTEVENT_UNKNOWN;
	    } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
	      eventid = CaldavoBTEventID.BTDEVICE_CONNECT;
	      String message = (dev != null ? dev.getName() : "") + " Received ACTION_ACL_CONNECTED";
	    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
	      eventid = CaldavoBTEventID.BTDEVICE_DISCONNECT;
	      String message = (dev != null ? dev.getName() : "") + " Received ACTION_ACL_DISCONNECTED";
	    }
	    
	    
	    // Dispatch walks the singleton's list, not this object's. Listeners added through
	    // GetInstance() are reached even when the broadcast arrives on another CaldavoBTListener
	    // object.
	    if(eventid != CaldavoBTEventID.BTEVENT_UNKNOWN && sInstance != null) {
	    	for (CaldavoBTListenerReceiver l :  sInstance.mListeners) {
				l.onBTEvent(eventid, context, intent);
			}
	    } 
	    
	}
	
	// Listeners maintainence for register/un-register
	public void addListener (CaldavoBTListenerReceiver l) {
		// A listener already in the list is not added again, so it gets each event once.
		if(l != null && mListeners.contains(l)) {
			// already exists
			return;
		}
		
		mListeners.add(l);
		Log.d(TAG, "added Listener" + l.getName() + " total listeners " + mListeners.size());
	}
	
	/**
	 * Removing a listener that was never added does nothing.
	 */
	public void removeListener (CaldavoBTListenerReceiver l) {
		if(l != null && mListeners.contains(l)) {
			mListeners.remove(l);
			Log.d(TAG, "removed Listener" + l.getName());
		}
	}

	private static CaldavoBTListener sInstance;

	private static final String TAG = "CaldavoBTListener";
}
