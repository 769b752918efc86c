package com.caldavo.devicecomm.sensors;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.FutureTask;

/** GPS records through LocationManager on the LXi2; no fused path without Play services. */
@RunWith(RobolectricTestRunner.class)
public class OnboardGPSSensorTest {

    private static final double[] A = {45.5, -122.25, 30, 1.5}, B = {-33.75, 151, -2, 0}, C = {10.125, 20.5, 5, 3};

    /** The records a read gives, as latitude, longitude, altitude and speed each. */
    static double[] read(OnboardGPSSensor gps) {
        byte[] bytes = new byte[3 * 32];
        ByteBuffer b = ByteBuffer.wrap(bytes, 0, gps.ReadSampleData(bytes)).order(ByteOrder.LITTLE_ENDIAN);
        double[] values = new double[b.remaining() / 8];
        b.asDoubleBuffer().get(values);
        return values;
    }

    /** Feeds a fix through the GPS provider, then lets a second pass. */
    private static void feed(LocationManager manager, double[] fix) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(fix[0]);
        location.setLongitude(fix[1]);
        location.setAltitude(fix[2]);
        location.setSpeed((float) fix[3]);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Sampling every second, fixes at 0, 1 and 2 s and a read at 3 s give a record a period, each the
     * fix current when its period is queued; stopping ends the updates.
     */
    static void assertOneRecordPerSecond(LocationManager manager, OnboardGPSSensor gps) {
        assertEquals(1000, shadowOf(manager).getLocationRequests(GPS_PROVIDER).get(0).getIntervalMillis());
        feed(manager, A);
        feed(manager, B);
        feed(manager, C);
        assertArrayEquals(new double[] {B[0], B[1], B[2], B[3], C[0], C[1], C[2], C[3], C[0], C[1], C[2], C[3]}, read(gps), 0);
        assertTrue(gps.StopSampling());
        assertTrue(shadowOf(manager).getLocationRequests(GPS_PROVIDER).isEmpty());
    }

    @Test
    public void gpsGivesLocationRecordsOnTheLXi2PathOnceFineLocationIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = AppLauncher.launch().get();
        OnboardGPSSensor gps = OnboardGPSSensor.getInstance();

        // Default path: without Play services the fused provider is never ready.
        assertFalse(gps.CanUseGPSSensor());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gps.CanUseGPSSensor() || gps.StartSampling(100));

        // The LXi2 flag stored once the device is identified: fine location is asked for, then granted.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("SparkLXi2", true).commit();
        gps.onDeviceIdentified();
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Until the grant the path is not usable: no sampling, no record.
        assertFalse(gps.CanUseGPSSensor() || gps.StartSampling(1000));
        assertEquals(0, read(gps).length);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(6, new String[] {ACCESS_FINE_LOCATION}, new int[] {PERMISSION_GRANTED});
        assertTrue(gps.CanUseGPSSensor());
        // The engine starts sampling from its own thread, which has no looper.
        FutureTask<Boolean> start = new FutureTask<>(() -> gps.StartSampling(1000));
        new Thread(start).start();
        assertTrue(start.get());
        LocationManager manager = app.getSystemService(LocationManager.class);
        assertOneRecordPerSecond(manager, gps);
        // Not sampling: a read gives the last fix.
        assertArrayEquals(C, read(gps), 0);
        // No fix at hand: no record, before sampling or during it.
        shadowOf(manager).setLastKnownLocation(GPS_PROVIDER, null);
        assertEquals(0, read(gps).length);
        assertTrue(gps.StartSampling(1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, read(gps).length);
    }
}
