/*
 * Provides the device's location as 32-byte little-endian records of latitude, longitude, altitude
 * and speed. It can return one record at a time or a timed stream of samples. It runs on one of
 * two paths, chosen by a boolean in the "Settings" shared preferences: the platform
 * LocationManager with the GPS provider, or the Play services fused provider. The fused path first
 * needs both the location-settings state and the fine-location state at ALLOWED. attach must come
 * first, because the checks, the permission callbacks and the fused setup all use the held
 * Activity; onRequestForLocationServicesResult and onRequestFinePermissionsResult feed results
 * back into the same state. While sampling, each location callback and each read runs
 * updateSampleBuffer, which repeats the latest fix into a queue once per sample period, and
 * ReadSampleData drains that queue.
 */
package com.caldavo.devicecomm.sensors;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.caldavo.devicecomm.android.AndroidPermissionsManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A shared instance is reached through getInstance, but the constructor is public, so a separately
 * built instance keeps its own state.
 */
public class OnboardGPSSensor {

    private static OnboardGPSSensor sInstance;

    /**
     * Cap on queued samples; going past it discards the whole queue and stops sampling.
     */
    private static final int MAX_SAMPLE_BUFFER_SIZE = 4096;
    /**
     * Bytes per record: four doubles of 8 bytes each.
     */
    private static final int DEFAULT_SAMPLE_SIZE = 32;

    private static final String TAG = OnboardGPSSensor.class.getSimpleName();
    /**
     * Interval and fastest interval for fused requests; StartSampling later replaces only the
     * interval with the sample period.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;



    /**
     * Selects the LocationManager path. It is set only from the preferences flag in attach or
     * onDeviceIdentified and is never cleared in this class.
     */
    private boolean mUsingVantronTablet;

    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    /**
     * Chosen on the first LocationManager StartSampling and reused by later ones.
     */
    private Looper mLocationLooper;

    private FusedLocationProviderClient mLocationProvider;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private SettingsClient mSettingsClient;
    /**
     * Built in the constructor and handed to the settings check in CheckLocationServicesAreOn.
     */
    private OnCompleteListener<LocationSettingsResponse> mLocationServicesComplete;
    private Activity mActivity;

    /**
     * Both states start at NONE; CanUseGPSSensor reports usable only when both are ALLOWED.
     */
    private AndroidPermissionsManager.PermissionRequestState mFineLocationPermission;
    private AndroidPermissionsManager.PermissionRequestState mLocationServicesOn;

    // sampling variables.
    private boolean mSampling;
    /**
     * Due time of the next queued sample, in elapsedRealtime milliseconds; StartSampling sets it
     * to the current time.
     */
    private long mSampleTime;
    /**
     * Starts as an empty Location, so a single read before any fix writes zeros; a null from
     * getLastKnownLocation later makes single reads write nothing.
     */
    private Location mCurrentLocation;
    private int mSamplePeriod;

    /**
     * ConcurrentLinkedQueue lets callbacks offer entries while reads poll them without extra
     * locking.
     */
    private ConcurrentLinkedQueue<Location> mSampleBuffer;

    /**
     * Stays true until the first settings check answers; while it is true and neither state is
     * ALLOWED, CanUseGPSSensor starts another check.
     */
    private boolean mNeedUserInteraction;

    /**
     * Tracks the queue length: it goes up on each offer, down on each poll, and to zero on each
     * clear, and it is compared against MAX_SAMPLE_BUFFER_SIZE.
     */
    private long mSampleCount;

    /**
     * Thrown by updateSampleBuffer only after it has already cleared the queue and stopped
     * sampling.
     */
    private class SampleBufferOverflowException extends Exception {

    }

    public static OnboardGPSSensor getInstance()
    {
        if (sInstance == null) {
            sInstance = new OnboardGPSSensor();
        }
        return sInstance;
    }

    public OnboardGPSSensor() {
        mSampleTime = Long.MIN_VALUE;
        mSamplePeriod = 100; // 100 milliseconds by default
        mFineLocationPermission = AndroidPermissionsManager.PermissionRequestState.NONE;
        mLocationServicesOn = AndroidPermissionsManager.PermissionRequestState.NONE;

        mSampleBuffer = new ConcurrentLinkedQueue<>();

        mActivity = null;
        mUsingVantronTablet = false;
        mLocationLooper = null;
        mLocationListener = null;
        mLocationManager = null;
        mLocationProvider = null;

        mLocationServicesComplete = null;
        mLocationListener = null;

        mNeedUserInteraction = true;

        mSampling = false;
        mCurrentLocation = new Location(TAG);

        // On success it marks services ALLOWED and checks permission; an immediate grant builds
        // the fused objects. RESOLUTION_REQUIRED shows the system dialog through mActivity, whose
        // answer is expected back through onRequestForLocationServicesResult. Status codes other
        // than these two leave mLocationServicesOn unchanged.
        mLocationServicesComplete = new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                // Cleared before the result is examined, so any answer, success or failure, stops
                // CanUseGPSSensor from starting new checks.
                mNeedUserInteraction = false;
                try {
                    task.getResult(ApiException.class);
                    // All location settings are satisfied. The client can initialize location
                    // requests here.
                    mLocationServicesOn = AndroidPermissionsManager.PermissionRequestState.ALLOWED;
                    CheckFineLocationPermissions();
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // If the cast or the dialog launch fails, the exception is dropped
                                // and mLocationServicesOn keeps its previous value.
                                ResolvableApiException resolvableApiException = (ResolvableApiException) exception;
                                resolvableApiException.startResolutionForResult(mActivity, AndroidPermissionsManager.REQUEST_LOCATION_SERVICES);
                            } catch (IntentSender.SendIntentException e) {
                                // exception: ignore.
                            }
                            catch (ClassCastException e) {
                                // exception: ignore
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            mLocationServicesOn = AndroidPermissionsManager.PermissionRequestState.DENIED;
                            break;
                    }
                }

            }
        };
    }

    /**
     * Advances the permission flow by at most one step per call, then reports whether both states
     * are ALLOWED. When a step answers asynchronously, this call returns false and a later call
     * can return true. Without an Activity it returns false and starts nothing.
     */
    public boolean CanUseGPSSensor() {
        if (mActivity == null) {
            return false;
        }

        // If we do not use Vantron Tablet and we still need user interaction to determine the requirement states
        if ( mNeedUserInteraction && mUsingVantronTablet == false &&
             mLocationServicesOn != AndroidPermissionsManager.PermissionRequestState.ALLOWED && mFineLocationPermission != AndroidPermissionsManager.PermissionRequestState.ALLOWED
           ) {
                // Fused path with no answer yet and neither state ALLOWED: start the settings
                // check.
                CheckLocationServicesAreOn();
        }
        // if we are using a vantron tablet and we still need user interaction for fine location.
        else if ( mNeedUserInteraction && mUsingVantronTablet == true && mFineLocationPermission != AndroidPermissionsManager.PermissionRequestState.ALLOWED) {
                // Asks for fine location; a grant prepares the LocationManager and sets both states.
                PrepareVantronLocationHandling();
        }
        else if (mLocationServicesOn == AndroidPermissionsManager.PermissionRequestState.ALLOWED && mFineLocationPermission != AndroidPermissionsManager.PermissionRequestState.ALLOWED) {
            // Services are on but permission is not yet granted: check again; an immediate grant
            // builds the fused objects through EnableLocationUpdates.
            CheckFineLocationPermissions();
        }

        // Example: services ALLOWED with fine location DENIED returns false, and every later call
        // repeats the permission check.
        return (   mActivity != null
                && mLocationServicesOn == AndroidPermissionsManager.PermissionRequestState.ALLOWED && mFineLocationPermission == AndroidPermissionsManager.PermissionRequestState.ALLOWED
                );
    }

    /**
     * Builds the fused client, the settings client, the callback and the request; mActivity must
     * be non-null. Updates are not started here, only in StartSampling. Each call replaces the
     * objects held from an earlier call.
     */
    public void EnableLocationUpdates() {

        mLocationProvider = LocationServices.getFusedLocationProviderClient(mActivity.getApplicationContext());
        mSettingsClient = LocationServices.getSettingsClient(mActivity);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // The newest fix replaces mCurrentLocation even when not sampling, so single reads
                // see it.
                mCurrentLocation = locationResult.getLastLocation();
                if (mSampling) {
                    try {
                        updateSampleBuffer();
                    }
                    catch (SampleBufferOverflowException e) {
                        // updateSampleBuffer has already reset this state before throwing; this
                        // restarts the due time at the current time and logs the overflow.
                        mSampling = false;
                        mSampleBuffer.clear();
                        mSampleTime = SystemClock.elapsedRealtime();
                        mSampleCount = 0L;
                        Log.w(TAG, "sample buffer overflow", e);
                    }
                }
            }
        };

        // A one-second, high-accuracy request; the settings request built from it is what
        // checkLocationSettings verifies.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();



    }

    /**
     * On the LocationManager path this returns false until fine location is granted or when
     * registration throws SecurityException. On the fused path it returns false unless
     * CanUseGPSSensor passes.
     */
    public boolean StartSampling( int samplePeriodMilliSeconds ) {

        if (mUsingVantronTablet) {
            if (mLocationManager == null) {
                // Fine location has not been granted yet.
                return false;
            }
            if(mLocationLooper == null) {
                // requestLocationUpdates needs a running Looper to deliver callbacks, so a thread
                // without one has them delivered on the main looper.
                mLocationLooper = Looper.myLooper();
                if(mLocationLooper == null) {
                    mLocationLooper = Looper.getMainLooper();
                }
            }
            // Sampling state is reset before registering, so the first callback queues samples due
            // from this moment on.
            mSamplePeriod = samplePeriodMilliSeconds;
            mSampleTime = SystemClock.elapsedRealtime();
            mSampleCount = 0;
            mSampleBuffer.clear();
            mSampling = true;
            try {
                // A minimum distance of 0 means updates come on time alone, with no movement
                // needed.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, samplePeriodMilliSeconds, 0.0f, mLocationListener, mLocationLooper);
                Log.i(TAG, "Attempted requestLocationUpdates on GPS_PROVIDER.");
            }
            catch(SecurityException se) {
                Log.i(TAG, "Location settings are NOT satisfied. Make sure location services are on and that you have fine location permission.");
                mSampling = false;
                return false;
            }
            return true;
        }
        else if (CanUseGPSSensor()) {
            // Same reset as on the LocationManager path, followed by using the sample period as
            // the fused request interval.
            mSamplePeriod = samplePeriodMilliSeconds;
            mSampleTime = SystemClock.elapsedRealtime();
            mSampleCount = 0;
            mSampleBuffer.clear();
            mSampling = true;
            mLocationRequest.setInterval(mSamplePeriod);

            // The method returns true before this check completes. Updates begin only in the
            // success listener, which is tied to mActivity's lifecycle.
            mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                    .addOnSuccessListener(mActivity, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            Log.i(TAG, "All location settings are satisfied.");

                            //noinspection MissingPermission
                            mLocationProvider.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        }

                    });


            return true;
        } else {
            return false;
        }
    }

    /**
     * Unregisters the listener of whichever path is active and clears mSampling, then always
     * returns true. Queued entries remain, but ReadSampleData now takes the single-measurement
     * path, and StartSampling clears them.
     */
    public boolean StopSampling() {

        if (mUsingVantronTablet) {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(mLocationListener);
            }
        }
        else
        {
            if (mLocationProvider != null) {
                mLocationProvider.removeLocationUpdates(mLocationCallback);
            }
        }
        mSampling = false;

        return true;
    }

    /**
     * Stores the Activity. When the preferences flag is set, it switches to the LocationManager
     * path and tries to prepare it at once.
     */
    public void attach(Activity activity) {
        mActivity = activity;
        if (mActivity != null) {
            if (mActivity.getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("SparkLXi2", false)) {
                mUsingVantronTablet = true;
                PrepareVantronLocationHandling();
            }
        }
    }

    /**
     * Only drops the Activity; registered updates continue until StopSampling, and CanUseGPSSensor
     * returns false meanwhile.
     */
    public void detach() {
        mActivity = null;
    }

    /**
     * When fine location is granted, it marks both states ALLOWED, since location services are not
     * checked separately on this path. It then creates the manager and the listener once each.
     * Without a grant nothing changes here; onRequestFinePermissionsResult calls this again after
     * a later grant.
     */
    public void PrepareVantronLocationHandling() {
        if (AndroidPermissionsManager.GetInstance().CheckFineLocation()) {
            mFineLocationPermission = AndroidPermissionsManager.PermissionRequestState.ALLOWED;
            mLocationServicesOn = AndroidPermissionsManager.PermissionRequestState.ALLOWED;

            if (mLocationManager == null) {
                // Acquire a reference to the system Location Manager
                mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
            }

            // Define a listener that responds to location updates
            if (mLocationListener == null) {
                // Mirrors the fused callback: it stores the fix and, while sampling, queues
                // samples and resets after an overflow.
                mLocationListener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        // Called when a new location is found by the GPS provider.
                        mCurrentLocation = location;
                        if (mSampling) {
                            try {
                                updateSampleBuffer();
                            }
                            catch (SampleBufferOverflowException e) {
                                mSampling = false;
                                mSampleBuffer.clear();
                                mSampleTime = SystemClock.elapsedRealtime();
                                mSampleCount = 0L;
                                Log.w(TAG, "sample buffer overflow", e);
                            }
                        }
                    }

                    // Provider enable and disable events are ignored; a disabled provider simply
                    // stops delivering fixes.
                    public void onProviderEnabled(String provider) {}

                    public void onProviderDisabled(String provider) {}
                };
            }
        }
    }

    /**
     * Starts the asynchronous settings check; mLocationServicesComplete handles its outcome.
     */
    public void CheckLocationServicesAreOn() {
        AndroidPermissionsManager.GetInstance().CheckLocationServices(mLocationServicesComplete);
    }

    /**
     * Acts only on an immediate grant; any later answer arrives through
     * onRequestFinePermissionsResult.
     */
    public void CheckFineLocationPermissions() {
        if (AndroidPermissionsManager.GetInstance().CheckFineLocation()) {
            mFineLocationPermission = AndroidPermissionsManager.PermissionRequestState.ALLOWED;
            EnableLocationUpdates();
        }
    }

    /**
     * Receives the outcome of the settings dialog that mLocationServicesComplete starts.
     */
    public void onRequestForLocationServicesResult(boolean isOn) {

        if (isOn) {
            mLocationServicesOn = AndroidPermissionsManager.PermissionRequestState.ALLOWED;
            CheckFineLocationPermissions();
        }
        else {
            mLocationServicesOn = AndroidPermissionsManager.PermissionRequestState.DENIED;
        }
    }

    /**
     * Reads the preferences flag again once a device is identified. This can only switch to the
     * LocationManager path, never back.
     */
    public void onDeviceIdentified() {
        if (mActivity != null) {
            if (!mUsingVantronTablet) {
                mUsingVantronTablet = mActivity.getApplicationContext().getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("SparkLXi2", false);
                if (mUsingVantronTablet) {
                    PrepareVantronLocationHandling();
                }
            }
        }
    }

    /**
     * A grant prepares the LocationManager path when it is active and then runs
     * EnableLocationUpdates on either path, so mActivity must be non-null. A refusal records
     * DENIED, and CanUseGPSSensor then stops asking on the fused path.
     */
    public void onRequestFinePermissionsResult(boolean granted) {

        if (granted) {
            mFineLocationPermission = AndroidPermissionsManager.PermissionRequestState.ALLOWED;
            if (mUsingVantronTablet) {
                PrepareVantronLocationHandling();
            }
            EnableLocationUpdates();
        }
        else {
            mFineLocationPermission = AndroidPermissionsManager.PermissionRequestState.DENIED;
        }
    }

    /**
     * Writes the current location as one record and returns the number of bytes written. That is
     * 32, or 0 when there is no location, no LocationManager or no fused client. A short buffer
     * takes as many whole doubles as fit: 20 bytes take latitude and longitude, and the call
     * returns 16.
     */
    public int SampleOneMeasurement(byte[] receivedDataBuffer){
        ByteBuffer byteBuffer = ByteBuffer.wrap(receivedDataBuffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        if (mUsingVantronTablet) {
            if ( mLocationManager == null )
                return byteBuffer.position();

            try {
                // A null result here leaves mCurrentLocation null, so this call and later single
                // reads return 0 until a callback delivers a fix.
                mCurrentLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            catch (SecurityException se) {
                Log.i(TAG, "getLastKnownLocation failed!! Make sure location services are on and that you have fine location permission.");
            }
        }
        else {
            if ( mLocationProvider == null )
                return byteBuffer.position();

            try {
                // The task completes asynchronously, so the bytes written below come from the
                // previous mCurrentLocation, and this call only refreshes it for later calls.
                mLocationProvider.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mCurrentLocation = task.getResult();
                        } else {
                            Log.w(TAG, "getLastLocation:exception", task.getException());
                        }
                    }
                });
            } catch (SecurityException se) {
                Log.i(TAG, "Location settings are NOT satisfied. Make sure location services are on and that you have fine location permission.");
            }
        }

        try{
            // The initial empty Location gets here too and writes 32 bytes of zeros.
            if(mCurrentLocation != null) {
                byteBuffer.putDouble(mCurrentLocation.getLatitude());
                byteBuffer.putDouble(mCurrentLocation.getLongitude());
                byteBuffer.putDouble(mCurrentLocation.getAltitude());
                // getSpeed returns a float, which is widened to a double so that every field is 8
                // bytes.
                byteBuffer.putDouble(mCurrentLocation.getSpeed());
            }
        } catch (Exception ex) {
            // A short buffer throws BufferOverflowException after the last whole double that fit,
            // and position still reports those bytes.
            ex.printStackTrace();
        }
        return byteBuffer.position();
    }

    /**
     * When not sampling, this writes one current measurement. Otherwise it tops up the queue to
     * the current time and drains whole records. While sampling, the result is always a multiple
     * of 32.
     */
    public int ReadSampleData(byte[] receivedDataBuffer){
        if (mSampling == false) {
            return SampleOneMeasurement(receivedDataBuffer);
        }

        try {
            // An overflow has already emptied the queue and stopped sampling, so this read returns
            // 0 and the next one takes the single-measurement path.
            updateSampleBuffer();
        } catch (SampleBufferOverflowException e) {
            Log.w(TAG, "sample buffer is full", e);
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(receivedDataBuffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // A record is written while at least 32 bytes remain, so a 63-byte buffer takes one
            // record and a 64-byte buffer takes two. Leftover entries stay queued for the next
            // read.
            while (byteBuffer.remaining() >= DEFAULT_SAMPLE_SIZE) {
                try {
                    if (mSampleBuffer.size() != 0) {
                        Location measurement = mSampleBuffer.poll();
                        if (measurement != null) {
                            // Kept in step with the queue so that the overflow check counts only
                            // unread entries.
                            mSampleCount--;
                            byteBuffer.putDouble(measurement.getLatitude());
                            byteBuffer.putDouble(measurement.getLongitude());
                            byteBuffer.putDouble(measurement.getAltitude());
                            byteBuffer.putDouble(measurement.getSpeed());
                        } else break;
                    } else break;
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error", ex);
                    break;
                }
            }

        return byteBuffer.position();
    }

    /**
     * Sample-and-hold: enqueues the current location once for each period elapsed since
     * mSampleTime. Example: period 100, mSampleTime 1000 and now 1350 give 4 entries (due at 1000,
     * 1100, 1200 and 1300) and leave mSampleTime at 1400. A period of 0 or less never advances
     * mSampleTime, so the loop ends only through the overflow. Without a location, as after a
     * single read found no fix, nothing is queued until one arrives.
     */
    private void updateSampleBuffer() throws SampleBufferOverflowException
    {
        if (mCurrentLocation == null) return;
        long now = SystemClock.elapsedRealtime();
        while (mSampleTime < now) {
            mSampleTime += mSamplePeriod;
            // The same Location object is queued each time, so every entry added in one run
            // carries identical values.
            mSampleBuffer.offer(mCurrentLocation);
            mSampleCount++;
            // Overflow happens on the 4097th unread entry. With an empty queue and a 100 ms
            // period, a gap of more than 409.6 s with no reads and no callbacks reaches it in a
            // single call.
            if (mSampleCount > MAX_SAMPLE_BUFFER_SIZE) {
                mSampling = false;
                mSampleBuffer.clear();
                mSampleTime = now;
                mSampleCount = 0;

                throw new SampleBufferOverflowException();
            }
        }
    }

}
