/*
 * Checks how MainActivity queues runtime permission prompts and routes each result to the manager
 * that asked, feeding results straight into onRequestPermissionsResult and reading request codes
 * back from the ShadowActivity. The codes as used here are 1 accounts, 2 microphone, 3 BLE scan, 4
 * camera, 5 storage and 6 fine location. The first test shows that while one prompt is open, later
 * requests wait and are asked in turn after its result, skipping any already granted. The second
 * sends a result for each code and checks the outcome in FileAdapter, the update check, BLE
 * scanning and the GPS sensor.
 */
package com.dalmevik.caldavo.Spark;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.caldavo.devicecomm.android.AndroidPermissionsManager;
import com.caldavo.devicecomm.bluetooth.CaldavoBLEManager;
import com.caldavo.devicecomm.sensors.OnboardGPSSensor;
import com.caldavo.devicecomm.sensors.OnboardMicrophone;
import com.dalmevik.caldavo.Spark.camera.SparkVideoCamera;
import com.dalmevik.sparksandboxui.FileAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionsTest {

    @Test
    public void secondRequestWaitsAndIsReplayedAfterTheFirstResult() {
        MainActivity activity = AppLauncher.launch().get();
        ShadowActivity dialogs = shadowOf(activity);

        // Without RECORD_AUDIO, connect fails and prompts with code 2.
        assertFalse(OnboardMicrophone.getInstance().connect());
        assertEquals(2, dialogs.getLastRequestedPermission().requestCode);
        // While code 2 is open the camera gets -2 and no dialog of its own, as the last request is
        // still 2.
        assertEquals(-2, SparkVideoCamera.getInstance().openCamera(0));
        assertEquals(2, dialogs.getLastRequestedPermission().requestCode);

        // Granted in the shadow before the result arrives, so later checks see the permission
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PERMISSION_GRANTED});
        assertTrue(OnboardMicrophone.getInstance().canConnect());
        // The waiting camera request is asked now, with code 4.
        assertEquals(4, dialogs.getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(4, new String[] {Manifest.permission.CAMERA}, new int[] {PERMISSION_DENIED});
        // A denied camera gives -1, unlike the -2 of a request still waiting.
        assertEquals(-1, SparkVideoCamera.getInstance().openCamera(0));

        // A queued request granted meanwhile opens no dialog: the one queued after it is asked at once.
        AndroidPermissionsManager permissions = AndroidPermissionsManager.GetInstance();
        // Each check fails: accounts opens its prompt with code 1, while camera and fine location
        // wait behind it.
        assertFalse(permissions.CheckPermitAccounts());
        assertFalse(permissions.CheckPermitCamera());
        assertFalse(permissions.CheckFineLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {PERMISSION_DENIED});
        assertEquals(6, dialogs.getLastRequestedPermission().requestCode);
    }

    @Test
    public void eachResultReachesItsManager() {
        CaldavoBLEManager.GetInstance().detach(); // attached to an earlier test's Bluetooth adapter
        MainActivity activity = AppLauncher.launch().get();
        ShadowActivity dialogs = shadowOf(activity);
        // Granted up front so BLE discovery can start its scan once result 3 arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // 5: a denial reaches FileAdapter; a grant runs the update check, which shows the main fragment.
        activity.onRequestPermissionsResult(5, storage, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        // A storage denial shows up as this text from FileAdapter's folder listing.
        assertEquals("EPermission Request Denied", FileAdapter.getInstance().getFolderContents(activity.getFilesDir().getPath()));
        // Removing the fragment first means its return below comes from the update check that the
        // grant runs.
        activity.getSupportFragmentManager().beginTransaction().remove(AppLauncher.mainFragment(activity)).commitNow();
        activity.onRequestPermissionsResult(5, storage, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertNotNull(AppLauncher.mainFragment(activity));

        // 3: BLE discovery starts its scan once the prompt is granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.BLUETOOTH_SCAN}, new int[] {PERMISSION_GRANTED});
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());

        // 6: location services on, then the fine location grant, let the GPS sensor sample.
        activity.onActivityResult(1234, Activity.RESULT_OK, null);
        assertEquals(6, dialogs.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(6, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PERMISSION_GRANTED});
        assertTrue(OnboardGPSSensor.getInstance().CanUseGPSSensor());
    }
}
