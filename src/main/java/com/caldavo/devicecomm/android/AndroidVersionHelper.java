package com.caldavo.devicecomm.android;

import android.os.Build;

/**
 * Each check compares SDK_INT with a fixed level. The value cannot change while the app runs.
 */
public class AndroidVersionHelper {



    public static boolean isApi18Available(){return (Build.VERSION.SDK_INT >= 18); }

    public static boolean isApi21Available(){ return (Build.VERSION.SDK_INT >= 21);}

    // Supports startForegroundService, introduced in API 26
    public static boolean isApi26Available(){ return (Build.VERSION.SDK_INT >= 26);}

    // Android 12 - explicit Bluetooth scan/connect permissions
    public static boolean isApi31Availble(){ return (Build.VERSION.SDK_INT >= 31);}

    // Android 11.
    public static boolean isApi30Availble(){ return (Build.VERSION.SDK_INT >= 30);}

    /**
     * API 23 is where runtime permission requests begin.
     */
    public static boolean isApi23Available(){ return (Build.VERSION.SDK_INT >= 23);}

    /****
     * Added to deal with permission changes on android 13
     */
    public static boolean isApi33Availble(){return  (Build.VERSION.SDK_INT >= 33); }

    // API 28 and below only need coarse location for BLE scanning.
    public static boolean isApiLessThanEqualTo28(){return (Build.VERSION.SDK_INT < 29); }
}
