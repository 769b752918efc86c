package com.caldavo.devicecomm.sensors;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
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

import com.dalmevik.caldavo.Spark.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Job 22: GPS records through LocationManager on the LXi2; no fused path without Play services. */
@RunWith(RobolectricTestRunner.class)
public class OnboardGPSSensorTest {

    private static double[] read(OnboardGPSSensor gps) {
        byte[] bytes = new byte[64];
        ByteBuffer b = ByteBuffer.wrap(bytes, 0, gps.ReadSampleData(bytes)).order(ByteOrder.LITTLE_ENDIAN);
        double[] values = new double[b.remaining() / 8];
        b.asDoubleBuffer().get(values);
        return values;
    }

    /** Feeds a fix through the GPS provider and reads the record back. */
    private static double[] feed(LocationManager manager, OnboardGPSSensor gps, double lat, double lon, double alt, float speed) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setSpeed(speed);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return read(gps);
    }

    @Test
    public void gpsGivesLocationRecordsOnTheLXi2Path() {
        Application app = RuntimeEnvironment.getApplication();
        AppLauncher.launch();
        OnboardGPSSensor gps = OnboardGPSSensor.getInstance();

        // Default path: without Play services the fused provider is never ready.
        assertFalse(gps.CanUseGPSSensor());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gps.CanUseGPSSensor() || gps.StartSampling(100));

        // The LXi2 flag stored once the device is identified, fine location granted.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        app.getSharedPreferences("Settings", 0).edit().putBoolean("SparkLXi2", true).commit();
        gps.onDeviceIdentified();
        assertTrue(gps.CanUseGPSSensor() && gps.StartSampling(1000));
        LocationManager manager = app.getSystemService(LocationManager.class);
        assertEquals(1000, shadowOf(manager).getLocationRequests(GPS_PROVIDER).get(0).getIntervalMillis());
        assertArrayEquals(new double[] {45.5, -122.25, 30, 1.5}, feed(manager, gps, 45.5, -122.25, 30, 1.5f), 0);
        assertArrayEquals(new double[] {-33.75, 151, -2, 0}, feed(manager, gps, -33.75, 151, -2, 0), 0);
        assertTrue(gps.StopSampling());
        assertTrue(shadowOf(manager).getLocationRequests(GPS_PROVIDER).isEmpty());
    }
}
