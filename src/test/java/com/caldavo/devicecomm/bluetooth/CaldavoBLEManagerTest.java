package com.caldavo.devicecomm.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dalmevik.caldavo.Spark.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CaldavoBLEManagerTest {

    private static final String CART = "00:11:22:01:E2:40";   // its last six hex digits read 123456
    private static final String STRAP = "00:11:22:33:44:04";

    @Test
    public void scanFindsDevicesThatThenConnectNotifySendAndReceive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // In airplane mode the adapter gives no LE scanner: the scan asked for waits for the adapter.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        AppLauncher.launch();
        CaldavoBLEManager.GetInstance().StartDiscovery();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Set<ScanCallback> scans = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        assertEquals(1, scans.size());

        ScanCallback scan = scans.iterator().next();
        report(scan, adapter, CART, "Xyz123-456>51", -60);
        report(scan, adapter, "00:11:22:33:44:01", "OHBT_Scout", -61);
        report(scan, adapter, "00:11:22:33:44:02", "ADAM CBK 4", -62);
        report(scan, adapter, "00:11:22:33:44:03", "Spectrometer 7", -63);
        report(scan, adapter, STRAP, "Polar H10 9A1B2C3D", -64);
        report(scan, adapter, "00:11:22:33:44:55", "Abc654-321>51", -65);   // the MAC reads 359829
        report(scan, adapter, CART, "Xyz123-456>51", -40);

        int cart = CART.hashCode();
        int strap = STRAP.hashCode();
        assertTrue(AppLauncher.engineReceived("onAddDevice(NXyz123-456;H" + cart + ";I1029;A" + CART + ";)"));
        assertTrue(AppLauncher.engineReceived("onAddDevice(NOHBT_Scout;H" + "00:11:22:33:44:01".hashCode() + ";I18;"));
        assertTrue(AppLauncher.engineReceived("onAddDevice(NADAM CBK 4;H" + "00:11:22:33:44:02".hashCode() + ";I29;"));
        assertTrue(AppLauncher.engineReceived("onAddDevice(NSpectrometer 7;H" + "00:11:22:33:44:03".hashCode() + ";I20;"));
        assertTrue(AppLauncher.engineReceived("onAddDevice(NPolar H10 9A1B2C3D;H" + strap + ";I24;A" + STRAP + ";)"));
        assertFalse(AppLauncher.engineReceived("onAddDevice(NAbc654-321"));
        assertEquals(1, ShadowLog.getLogsForTag(AppLauncher.ENGINE).stream()
                .filter(item -> item.msg.startsWith("onAddDevice(NXyz123-456;")).count());
        assertTrue(AppLauncher.engineReceived("onUpdateRSSI(" + cart + ", -40, -1)"));
        // Flags digit 1: logged data, not logging; base digit 5 is the smart cart, bit 2 clear the red one.
        assertTrue(AppLauncher.engineReceived("onUpdateDeviceFlags(" + cart + ", true, false, 1)"));

        // The engine connects the heart rate strap from its own thread; the strap answers.
        CaldavoBLEDevice device = found(STRAP);
        FutureTask<Boolean> connect = new FutureTask<>(device::Connect);
        new Thread(connect).start();
        BluetoothDevice remote = device.GetDevice();
        assertTrue(AppLauncher.runUntil(() -> !shadowOf(remote).getBluetoothGatts().isEmpty(), 60000));
        BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rate = new BluetoothGattCharacteristic(
                UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rate.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(
                UUID.fromString("4a5c0007-0002-0000-0000-000000000000"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        service.addCharacteristic(rate);
        service.addCharacteristic(control);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.notifyConnection(STRAP);
        assertTrue(connect.get(60, TimeUnit.SECONDS));

        assertTrue(device.EnableNotifications(0x2A37, true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowGatt.getLatestWrittenBytes());
        assertTrue(device.SendData(0x4A000702, new byte[] {1, 2}, true));
        assertArrayEquals(new byte[] {1, 2}, shadowGatt.getLatestWrittenBytes());
        control.setValue(new byte[] {5, 6});
        assertTrue(device.RecvDataReq(0x4A000702, 2));
        assertTrue(AppLauncher.engineReceived("onRecvData(" + strap + ", " + 0x4A000702 + ", 0506)"));
        rate.setValue(new byte[] {0, 0x48});
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, rate, rate.getValue());
        assertTrue(AppLauncher.engineReceived("onRecvData(" + strap + ", " + 0x2A37 + ", 0048)"));

        // The strap goes out of range: a disconnect nobody asked for.
        shadowGatt.notifyDisconnection(STRAP);
        assertTrue(AppLauncher.engineReceived("onDisconnectDevice(" + strap + ", " + BluetoothGatt.GATT_FAILURE + ")"));

        // Back in range, its services are not found: the connect fails and releases its GATT client.
        FutureTask<Boolean> again = new FutureTask<>(device::Connect);
        new Thread(again).start();
        assertTrue(AppLauncher.runUntil(() -> shadowOf(remote).getBluetoothGatts().size() == 2, 60000));
        BluetoothGatt retry = shadowOf(remote).getBluetoothGatts().get(1);
        shadowOf(retry).getGattCallback().onServicesDiscovered(retry, BluetoothGatt.GATT_FAILURE);
        assertFalse(again.get(60, TimeUnit.SECONDS));
        assertTrue(shadowOf(retry).isClosed());
        assertTrue(device.Disconnect());
        assertFalse(device.EnableNotifications(0x2A37, false));

        // The engine's sync advert: eight names advertised in turn, each stopped after its turn; the phone's name kept.
        adapter.setName("Lab phone");
        assertTrue(CaldavoBLEManager.GetInstance().DoSyncAdvert("Sync"));
        assertTrue(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getIncludeDeviceName());
        assertEquals("Lab phone", adapter.getName());
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    /** An advertisement carrying the complete local name, as the LE scanner reports it. */
    private static void report(ScanCallback scan, BluetoothAdapter adapter, String address, String name, int rssi) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09;
        System.arraycopy(text, 0, record, 2, text.length);
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0));
    }

    /** The device object the engine got with onAddDevice. */
    private static CaldavoBLEDevice found(String address) throws ReflectiveOperationException {
        Field devices = CaldavoBLEManager.class.getDeclaredField("mDevices");
        devices.setAccessible(true);
        for (Object device : (Set<?>) devices.get(CaldavoBLEManager.GetInstance()))
            if (((CaldavoBLEDevice) device).GetDeviceAddress().equals(address))
                return (CaldavoBLEDevice) device;
        throw new AssertionError("no device " + address);
    }
}
