package com.caldavo.devicecomm.sensors;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.stubs.ShadowLocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every device but the LXi2: GPS records from the fused provider, through the Play services stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocationServices.class)
public class FusedLocationTest {

    @Test
    public void fusedProviderGivesOneRecordPerPeriodUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        AppLauncher.launch();
        OnboardGPSSensor gps = OnboardGPSSensor.getInstance();

        // The first call starts the location settings check; its answer arrives on the main looper.
        assertFalse(gps.CanUseGPSSensor());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gps.CanUseGPSSensor() && gps.StartSampling(1000));
        shadowOf(Looper.getMainLooper()).idle();
        OnboardGPSSensorTest.assertOneRecordPerSecond(app.getSystemService(LocationManager.class), gps);
        // Once the activity has stopped, a read still gives the last fix.
        gps.detach();
        assertEquals(4, OnboardGPSSensorTest.read(gps).length);
    }
}
