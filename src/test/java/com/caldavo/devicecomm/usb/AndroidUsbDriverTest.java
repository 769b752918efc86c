/*
 * Tests the USB driver against devices built in memory, with three nested shadows replacing the
 * platform's device-id lookup, permission prompt and transfers. The shadows record into static
 * lists that the tests read and that launch clears before each test. One test checks device
 * listing, the packed device table, vendor and bulk transfers, and the LXi2 flag moving GPS
 * sampling onto LocationManager. The other checks when a device without permission is prompted
 * again. The device helper builds one-interface devices, and reply answers the captured permission
 * PendingIntent.
 */
package com.caldavo.devicecomm.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;

import com.caldavo.devicecomm.sensors.OnboardGPSSensor;
import com.dalmevik.caldavo.Spark.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registering the nested shadows here makes every UsbDevice, UsbManager and UsbDeviceConnection in
 * these tests use them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidUsbDriverTest.DeviceIds.class, AndroidUsbDriverTest.PermissionPrompts.class,
        AndroidUsbDriverTest.Transfers.class})
public class AndroidUsbDriverTest {

    /** Android's JNI gives /dev/bus/usb/BBB/DDD the id BBB * 1000 + DDD; Robolectric gives 0. */
    @Implements(UsbDevice.class)
    public static class DeviceIds {
        @Implementation
        protected static int native_get_device_id(String name) {
            // For "/dev/bus/usb/001/002" the split gives "", "dev", "bus", "usb", "001", "002", so
            // parts[4] is the bus and parts[5] the device: 1 * 1000 + 2 = 1002.
            String[] parts = name.split("/");
            return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
        }
    }

    /** Records the permission prompts the system would show; opens nothing while a device is being unplugged. */
    @Implements(UsbManager.class)
    public static class PermissionPrompts extends ShadowUsbManager {
        /**
         * Static so that tests read what the shadow recorded without holding the shadow instance.
         */
        static final List<UsbDevice> asked = new ArrayList<>();
        /**
         * The latest PendingIntent handed to requestPermission, which reply fires to deliver an
         * answer.
         */
        static PendingIntent reply;
        /**
         * Set by a test around a scan; while it is true, openDevice returns null for every device.
         */
        static boolean unplugging;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return unplugging ? null : super.openDevice(device);
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            // No reply is sent here, so the prompt stays unanswered until the test calls reply.
            asked.add(device);
            reply = intent;
        }
    }

    /** A device that answers IN transfers with 0xA0, 0xA1, ... and records the rest. */
    @Implements(UsbDeviceConnection.class)
    public static class Transfers extends ShadowUsbDeviceConnection {
        static final List<String> log = new ArrayList<>();
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] data, int length, int timeout) {
            // The type is printed as two hex digits, such as C0 for a vendor IN request, followed
            // by request, value and index in decimal.
            log.add(String.format("%02X %d %d %d", type, request, value, index));
            // Direction comes from the type's IN bit (0x80), so 0xC0 reads and 0x40 writes.
            return move((type & UsbConstants.USB_DIR_IN) != 0, data, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] data, int length, int timeout) {
            // Only the endpoint address is logged, so ep81 marks the IN endpoint and ep02 the OUT
            // one.
            log.add(String.format("ep%02X", endpoint.getAddress()));
            return move(endpoint.getDirection() == UsbConstants.USB_DIR_IN, data, length);
        }

        private static int move(boolean in, byte[] data, int length) {
            // An IN fills the first length bytes with 0xA0 + i, so a 3-byte read gives A0 A1 A2;
            // an OUT appends its bytes to sent. Both report the full length moved.
            for (int i = 0; in && i < length; i++)
                data[i] = (byte) (0xA0 + i);
            if (!in)
                sent.write(data, 0, length);
            return length;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidUsbDriver driver = AndroidUsbDriver.getInstance();
    private ShadowUsbManager usb;

    @Before
    public void launch() {
        PermissionPrompts.asked.clear();
        Transfers.log.clear();
        Transfers.sent.reset();
        AppLauncher.launch();
        usb = shadowOf(app.getSystemService(UsbManager.class));
    }

    /** Interface 0 with bulk endpoints IN 0x81 (index 0) and OUT 0x02 (index 1). */
    private static UsbDevice device(String name, int vendor, int product) {
        // Interface id 0, alternate setting 0, class 255 (vendor-specific), subclass 0, protocol
        // 0.
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", 255, 0, 0);
        // Attribute 2 is a bulk endpoint with 64-byte packets; address 0x81 has the IN bit set and
        // 0x02 does not.
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "maker", "sensor", "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    private void reply(UsbDevice device, boolean granted) throws Exception {
        // Sends the captured PendingIntent with the same extras the system adds to a permission
        // answer: the device and whether it was granted.
        PermissionPrompts.reply.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Idling runs the broadcast the PendingIntent sends, so the driver has seen the answer
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permittedDeviceIsListedAndMovesBytes() {
        // The true argument attaches the device with permission already granted.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x0945, 16), true);
        // A second permitted device, with vendor 0x1234.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x1234, 1), true);

        // Listed while being unplugged, it fails to open: not listed, and opened on the next scan.
        PermissionPrompts.unplugging = true;
        assertEquals(0, driver.getDeviceList().length);
        PermissionPrompts.unplugging = false;
        // Of the two permitted devices only 1002, with vendor 0x0945, is listed; the requests to
        // 1004 below give -1.
        assertArrayEquals(new int[] {1002}, driver.getDeviceList());
        byte[] table = new byte[12];
        // Returns the device count and fills three little-endian ints per device (id, vendor,
        // product), so one device takes 12 bytes.
        assertEquals(1, driver.getDevices(table));
        // 1002 is 0x03EA, giving EA 03 00 00, then vendor 0x0945 as 45 09 00 00 and product 16 as
        // 10 00 00 00.
        assertArrayEquals(new byte[] {(byte) 0xEA, 3, 0, 0, 0x45, 9, 0, 0, 16, 0, 0, 0}, table);

        byte[] in = new byte[2];
        // Logged as "C0 7 8 9" and answered with A0 A1.
        assertEquals(2, driver.vendorRequest(1002, true, 7, 8, 9, in));
        // The two OUT bytes still reach sent ahead of the bulk write's bytes.
        assertEquals(0, driver.vendorRequest(1002, false, 10, 11, 12, new byte[] {5, 6}));
        assertEquals(-1, driver.vendorRequest(1004, true, 7, 8, 9, in));
        assertEquals(3, driver.bulkWrite(1002, new byte[] {1, 2, 3}, 100));
        byte[] read = new byte[3];
        assertEquals(3, driver.bulkRead(1002, read, 100));
        assertEquals(-1, driver.bulkRead(1004, read, 100));
        // The calls to 1004 leave no log entry, so they fail before any transfer takes place;
        // entries keep call order.
        assertEquals(Arrays.asList("C0 7 8 9", "40 10 11 12", "ep02", "ep81"), Transfers.log);
        assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xA1}, in);
        assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2}, read);
        assertArrayEquals(new byte[] {5, 6, 1, 2, 3}, Transfers.sent.toByteArray());
        // Permitted devices open without any prompt being recorded.
        assertTrue(PermissionPrompts.asked.isEmpty());

        // An LXi2 sensor switches GPS to LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The flag is saved as the boolean "SparkLXi2" in the "Settings" preferences.
        driver.SetLXi2Flag();
        assertTrue(app.getSharedPreferences("Settings", 0).getBoolean("SparkLXi2", false));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.25);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        byte[] sample = new byte[32];
        // Fills all 32 bytes; the first two little-endian doubles are latitude and longitude, and
        // the remaining 16 bytes are not checked.
        assertEquals(32, OnboardGPSSensor.getInstance().SampleOneMeasurement(sample));
        ByteBuffer values = ByteBuffer.wrap(sample).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(45.5, values.getDouble(), 0);
        assertEquals(-73.25, values.getDouble(), 0);
    }

    @Test
    public void deniedDeviceIsAskedAgainOnlyAfterReplug() throws Exception {
        UsbDevice device = device("/dev/bus/usb/001/003", 0x0945, 15);
        // The false argument attaches the device without permission.
        usb.addOrUpdateUsbDevice(device, false);

        assertEquals(0, driver.getDeviceList().length);
        // A second scan while the prompt is unanswered adds no prompt, so asked still holds the
        // device once.
        driver.getDeviceList();
        assertEquals(Arrays.asList(device), PermissionPrompts.asked);

        // After a denial the device stays unlisted and the next scan asks nothing.
        reply(device, false);
        driver.getDeviceList();
        assertEquals(1, PermissionPrompts.asked.size());

        // Scanning while the device is absent lets the driver see it gone, so adding it back
        // counts as a replug and prompts a second time.
        usb.removeUsbDevice(device);
        driver.getDeviceList();
        usb.addOrUpdateUsbDevice(device, false);
        driver.getDeviceList();
        assertEquals(2, PermissionPrompts.asked.size());

        reply(device, true);
        // Once granted, it is listed as 1003: bus 1, device 3.
        assertArrayEquals(new int[] {1003}, driver.getDeviceList());
    }
}
