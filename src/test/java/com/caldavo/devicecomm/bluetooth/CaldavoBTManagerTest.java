package com.caldavo.devicecomm.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.caldavo.devicecomm.android.AndroidPermissionsManager;
import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CaldavoBTManagerTest {

    @Test
    public void theEnablePromptStartsDiscoveryAndABondedDeviceTalksOverRfcomm() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        MainActivity activity = AppLauncher.launch().get();

        // After the location-services answer, Bluetooth being off, the app asks to enable it; the user says OK.
        shadowOf(activity).callOnActivityResult(AndroidPermissionsManager.REQUEST_LOCATION_SERVICES, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertTrue(adapter.isDiscovering());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:10");
        shadowOf(meter).setName("Drop Counter");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice("00:11:22:33:44:11"), meter)));
        CaldavoBTDevice[] devices = CaldavoBTManager.GetInstance().GetDevices();
        assertEquals("Drop Counter", devices[0].GetName());
        assertNull(devices[1]);   // an unnamed device is not listed

        CaldavoBTDevice device = devices[0];
        assertTrue(device.Connect());
        assertTrue(device.IsConnected());
        ShadowBluetoothSocket socket = shadowOf(device.mSocket);
        assertEquals(3, device.Write(new byte[] {1, 2, 3}));
        byte[] sent = new byte[3];
        assertEquals(3, socket.getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] {1, 2, 3}, sent);
        socket.getInputStreamFeeder().write(new byte[] {7, 8});
        byte[] received = new byte[8];
        assertEquals(2, device.Read(received));
        assertEquals(8, received[1]);
    }
}
