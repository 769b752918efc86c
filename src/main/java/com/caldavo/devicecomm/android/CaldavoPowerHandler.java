package com.caldavo.devicecomm.android;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.caldavo.devicecomm.usb.AndroidUsbDriver;

/**
 * Singleton that manages wake locks and forwards pause/resume events to native code.
 */
public class CaldavoPowerHandler {

    // Constant
    private final static String TAG = "CaldavoPowerHandler";

    // Enables logging of power handler events.
    private static boolean logPowerHandler = true;

    /**
     * These are implemented in native code through JNI. Calling them before the native library is
     * loaded throws UnsatisfiedLinkError.
     */
    public native void onNativePause();
    public native void onNativeResume();

    private static CaldavoPowerHandler sInstance = null;

    // Get the current instance, create new
    public static CaldavoPowerHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CaldavoPowerHandler();

            Log.v(TAG, "Created new instance");
        }

        return sInstance;
    }

    public enum PowerHandlerState {
            /* Unlocked no locks held or requested */
            PPM_STATE_UNLOCKED,

            /*
             * Powered but not on the screen. Used in case we need to have async
             * operations happening while powered down. In this case we aquire
             * a PARTIAL_WAKE_LOCK.
             */
            PPM_STATE_PARTIAL_LOCK,

            /*
             * Active and on screen keeping the device fully live
             */
            PPM_STATE_FULL_LOCK,
    };

    private Context mContext = null;
    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakelock = null;
    private PowerHandlerState mState = PowerHandlerState.PPM_STATE_UNLOCKED;


    public void attach(Context c) {
        if (logPowerHandler){
            Log.v(TAG, "attach");
        }

        // Must run before either lock state is set, because setState uses mPowerManager to create
        // the wake lock.
        mContext = c;
        mPowerManager = (PowerManager) c
                .getSystemService(Context.POWER_SERVICE);

        // force reset at this point
        mState = PowerHandlerState.PPM_STATE_UNLOCKED;
    }

    public void detach() {
        if (logPowerHandler){
            Log.v(TAG, "detach");
        }

        // clean up and kill off the lock
        setState(PowerHandlerState.PPM_STATE_UNLOCKED);

        // now detach
        mPowerManager = null;
        // After detach, setting a lock state would dereference the now-null power manager.
        mContext = null;
    }

    /**
     * Nulling the field makes a repeated release a no-op.
     */
    private void releaseLock() {
        if (mWakelock != null) {
            mWakelock.release();
            mWakelock = null;
        }
    }

    public void setState(PowerHandlerState state) {

        if (logPowerHandler){
            Log.i(TAG, "setState" + getStateName(state));
        }


        // Every branch releases the previous lock first, so at most one wake lock is held. Setting
        // the same lock state again replaces it.
        switch (state) {

            case PPM_STATE_UNLOCKED:
                releaseLock();
                break;

            case PPM_STATE_PARTIAL_LOCK:
                releaseLock();
                mWakelock = mPowerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL:Tag");
                // Acquired without a timeout, so it is held until the state changes.
                mWakelock.acquire();
                break;

            case PPM_STATE_FULL_LOCK:
                releaseLock();
                mWakelock = mPowerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK, "FULL:Tag");
                mWakelock.acquire();
                break;

        } // end switch

    } // end of set state

    private String getStateName(PowerHandlerState state){
        switch(state){

            case PPM_STATE_UNLOCKED: return "Unlocked";

            case PPM_STATE_PARTIAL_LOCK: return "Partial Lock";

            case PPM_STATE_FULL_LOCK: return "Full Lock";

            default: return "unknown";
        }
    }

    public boolean DoDebugMethod(){
        Log.v(TAG,"You have attained mastery of the JNI");
        return true;
    }

    public void onPause() {
        if (logPowerHandler){
            Log.v(TAG, "onPause()");
        }

        // Native code is told about the pause before the partial lock keeps the CPU running in the
        // background.
        onNativePause();

        CaldavoPowerHandler.getInstance().setState(
                PowerHandlerState.PPM_STATE_PARTIAL_LOCK);
    }

    public void onResume() {
        if (logPowerHandler){
            Log.v(TAG, "onResume()");
        }

        onNativeResume();

        // The USB driver is told about the return to the foreground before the wake lock is
        // released.
        AndroidUsbDriver.getInstance().OnForeground();

        setState(PowerHandlerState.PPM_STATE_UNLOCKED);
    }

    public void onBackgroundTerminates(){
        if (logPowerHandler){
            Log.i(TAG, "onBackgroundActivityTerminates()");
        }


        setState(PowerHandlerState.PPM_STATE_UNLOCKED);
    }




}
