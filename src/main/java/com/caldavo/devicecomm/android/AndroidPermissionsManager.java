package com.caldavo.devicecomm.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

/**
 * Checks and requests Android runtime permissions, queueing requests while one is pending.
 */


public class AndroidPermissionsManager {

    public final static String PERMISSION_REQUEST_PENDING = "Permission Request Pending";
    public final static String PERMISSION_REQUEST_DENIED  = "Permission Request Denied";

    /**
     * Each ID is used both as the requestCode for the system dialog and as the queue key replayed
     * by the switch in checkRequestPermissionsResult. IDs must stay distinct and have a matching
     * case there.
     */
    public final static int PERMISSION_REQUEST_ID_ACCOUNTS = 1;
    public final static int PERMISSION_REQUEST_ID_AUDIO    = 2;
    public final static int PERMISSION_REQUEST_ID_BLE      = 3;
    public final static int PERMISSION_REQUEST_ID_CAMERA   = 4;
    public final static int PERMISSION_REQUEST_ID_EXTERNAL_STORAGE = 5;
    public final static int PERMISSION_REQUEST_ID_FINE_LOCATION = 6;

    public final static int REQUEST_LOCATION_SERVICES = 1234;

    // Centralize all our permission request statics
    private final static String STR_PERMISSION_ACCOUNTS = "android.permission.GET_ACCOUNTS";
    private final static String STR_PERMISSION_AUDIO    = "android.permission.RECORD_AUDIO";
    private final static String STR_PERMISSION_CAMERA   = "android.permission.CAMERA";
    private final static String STR_PERMISSION_READ_EXTERNAL = "android.permission.READ_EXTERNAL_STORAGE";
    private final static String STR_PERMISSION_WRITE_EXTERNAL = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final static String STR_PERMISSION_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private final static String STR_PERMISSION_FINE_LOCATION   = Manifest.permission.ACCESS_FINE_LOCATION;




    /** Permission Request State **/
    public enum PermissionRequestState {
        NONE,
        PENDING,
        ALLOWED,
        DENIED,
    }



    private final static String TAG = "AndroidPermissionsManager";


    /**
     * Created on the first GetInstance call. The field is public, so it can also be set directly.
     */
    public static AndroidPermissionsManager sInstance = null;

    public static AndroidPermissionsManager GetInstance(){
        if (sInstance == null){
            sInstance = new AndroidPermissionsManager();
        }

        return sInstance;
    }

    // Hold our ref to context;
    private Context mContext = null;

    // Tracked state of permission request
    private PermissionRequestState    mPermissionRequestState = PermissionRequestState.NONE;

    // Track Pending Request IDs
    private ArrayList<Integer>        mPendingRequestIDs = new ArrayList<>();


    /**
     * Allows us to register ourselves in when in... activity
     * @param context
     */
    public void Attach(Context context){ mContext = context; }

    /**
     * Allows us to clean ourselves up when in... activity
     */

    public void Detach(){ mContext = null; }


    /***
     * Abstract out how we check for permissions.  Returns true if all requested
     * permissions are already granted, otherwise requests them (or queues the request
     * while another one is pending) and returns false.
     */


    private boolean CheckPermissions(String[] requestedPermissions, int requestCode)
    {

        // If our context was not set, don't do anything.
        if (mContext == null){
            // Returns false here, the same as an ungranted permission, so a false result may also
            // mean not attached.
            Log.w(TAG, "is Not attached, exiting");
            return false;
        }


        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (!AndroidVersionHelper.isApi23Available())
        {
            return true;
        }


        // An empty array returns false rather than counting as all granted.
        if (requestedPermissions.length == 0){
            Log.w(TAG, "called with 0 length Array!");
            return false;
        }

        // Loop through the permissions a check if we have access to all requested permissions.
        for(int i = 0; i < requestedPermissions.length; i++) {

            // Stops at the first ungranted permission and then requests the whole array in one
            // dialog.
            if (ContextCompat.checkSelfPermission(mContext, requestedPermissions[i]) != PackageManager.PERMISSION_GRANTED) {

                // Allows us to collect up permissions as opposed to checking current state.
                if (mPermissionRequestState == PermissionRequestState.PENDING) {
                    // enqueue the requeste
                    mPendingRequestIDs.add(requestCode);
                    // Only one dialog may be open at a time. The code is queued, duplicates
                    // included, and replayed after the current result arrives.
                    return false;
                }

                // Show permission dialog.  First parameter is activity, so need to cast.
                if (mContext instanceof Activity) {
                    // Only an Activity can show the dialog. With any other context nothing is
                    // requested, the state stays unchanged and false is returned.
                    ActivityCompat.requestPermissions((Activity)mContext, requestedPermissions, requestCode);
                    mPermissionRequestState = PermissionRequestState.PENDING;
                } // End requestPermissions


                return false;
            }
        }

        return true;
    }


    /***
     * Stores the result of a permission request and starts the next pending request, if any.
     * Returns true if the permission was granted, otherwise false.
     */

    public boolean checkRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {

        // Granted only if there is a result and the first one is PERMISSION_GRANTED
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ){
            // Only the first grant result decides the state. Other permissions in a
            // multi-permission request are not checked.
            mPermissionRequestState = PermissionRequestState.ALLOWED;
        } else {
            mPermissionRequestState = PermissionRequestState.DENIED;
        }
        boolean granted = mPermissionRequestState == PermissionRequestState.ALLOWED;

        // Check if we have any pending requests:
        while (mPendingRequestIDs.size() > 0 && mPermissionRequestState != PermissionRequestState.PENDING){
            // FIFO order. Replaying starts a fresh check, which may open the next dialog and set
            // the state to PENDING again. One already granted opens none, so the next is replayed.
            int nextRequestID = mPendingRequestIDs.remove(0);


            // With no default branch, an unknown ID is removed from the queue without any action.
            switch( nextRequestID){
                case PERMISSION_REQUEST_ID_ACCOUNTS:
                    CheckPermitAccounts();
                    break;
                case PERMISSION_REQUEST_ID_AUDIO:
                    CheckPermitRecordAudio();
                    break;
                case PERMISSION_REQUEST_ID_BLE:
                    CheckPermitBLE();
                    break;
                case PERMISSION_REQUEST_ID_CAMERA:
                    CheckPermitCamera();
                    break;
                case PERMISSION_REQUEST_ID_EXTERNAL_STORAGE:
                    CheckPermitStorage();
                    break;
                case PERMISSION_REQUEST_ID_FINE_LOCATION:
                    CheckFineLocation();
            }




        }

        // Return true if this result granted the permission.
        return granted;
    }


    /*****
     * Checks whether the device location settings allow high accuracy location requests
     * and reports the result to the listener.
     * @param listener
     */

    public void CheckLocationServices(OnCompleteListener<LocationSettingsResponse> listener){


        // When not attached, the listener is never called.
        if (mContext == null){
            return;
        }



        LocationRequest locationRequest = LocationRequest.create();

        // High accuracy makes the check require the strictest location settings.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(mContext);
        Task<LocationSettingsResponse> settingsResponseTask = settingsClient.checkLocationSettings(builder.build());

        // The listener gets the outcome of the settings check, success or failure.
        settingsResponseTask.addOnCompleteListener(listener);



    }



    /**
     * Method to check if we have accounts permissions,  if do not
     * request permissions from the user.
     * @return - TRUE if we already have access, false if not and we prompted for permissions
     */

    public boolean CheckPermitAccounts()
    {
        String[] requestedPermissions = { STR_PERMISSION_ACCOUNTS  };
        return CheckPermissions(requestedPermissions, PERMISSION_REQUEST_ID_ACCOUNTS);
    }


    /**
     * Permissions depend on the API level: 28 and below ask for coarse location, 31 and above for
     * Bluetooth scan and connect, and 29–30 for fine location.
     */
    public boolean CheckPermitBLE(){

        String[] requestedPermissions;

        if (AndroidVersionHelper.isApiLessThanEqualTo28()){
            // Low level, coarse location is enough
            requestedPermissions  = new String[] {STR_PERMISSION_COARSE_LOCATION };
        } else if (AndroidVersionHelper.isApi31Availble()){
            // Android 12
            requestedPermissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            requestedPermissions = new String[]{STR_PERMISSION_FINE_LOCATION};
        }


        return CheckPermissions(requestedPermissions, PERMISSION_REQUEST_ID_BLE);

    }

    public boolean CheckPermitCamera() {
        String[] requestedPermissions = { STR_PERMISSION_CAMERA  };
        return CheckPermissions(requestedPermissions, PERMISSION_REQUEST_ID_CAMERA);
    }

    // Android:
    // <uses-permission android:name="android.permission.RECORD_AUDIO" />
    public boolean CheckPermitRecordAudio(){
        String[] requestedPermissions = { STR_PERMISSION_AUDIO  };
        return CheckPermissions(requestedPermissions, PERMISSION_REQUEST_ID_AUDIO);
    }

    // Check for read_external and write_external permissions.  Prompts are bundled together.
    public boolean CheckPermitStorage(){

        // Returns true without any check or dialog on API 33 and above.
        if (AndroidVersionHelper.isApi33Availble()){
            // Storage permissions are not requested on Android 13 and above.
            return true;
        }


        // Both storage permissions go in one dialog under one request code.
        String[] requestedPermissions = { STR_PERMISSION_READ_EXTERNAL, STR_PERMISSION_WRITE_EXTERNAL  };
        return CheckPermissions(requestedPermissions, PERMISSION_REQUEST_ID_EXTERNAL_STORAGE);
    }


    public boolean CheckFineLocation(){
        String[] requestedPermissions = {STR_PERMISSION_FINE_LOCATION };
        return CheckPermissions(requestedPermissions, PERMISSION_REQUEST_ID_FINE_LOCATION);
    }
}
