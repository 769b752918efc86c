package com.caldavo.devicecomm.bluetooth;

import android.content.Context;
import android.content.Intent;

/**
 * Interface to declare which Android Intents/messages you want to receive
 */


interface CaldavoBTListenerReceiver {
	
	/**
	 * Called only for known events. The raw intent is passed on for extras such as the device.
	 */
	void onBTEvent(CaldavoBTListener.CaldavoBTEventID evtid, Context context, Intent intent);
	
	String getName();

}
