/*
 * Keeps a process-wide registry of USB devices that match two vendor IDs, opening and claiming
 * interface 0 of each and indexing both the device and its connection by Android device ID.
 * attach() stores the context, builds the permission PendingIntent and registers a receiver.
 * Attach and detach events, getDeviceList() and getDevices() each trigger findConnectedDevices(),
 * which reconciles the registry with UsbManager's current list. Permission is requested for one
 * device at a time through mConnectingDevice, and refused devices stay in mBlockedDevices until
 * they are unplugged. Registered devices are then reached by ID through vendorRequest(),
 * bulkRead() and bulkWrite().
 */
package com.caldavo.devicecomm.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.caldavo.devicecomm.android.AndroidVersionHelper;
import com.caldavo.devicecomm.sensors.OnboardGPSSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Singleton class that coordinates all access to supported devices connected to the Android device
 * over USB.
 */
public class AndroidUsbDriver {

    private static final String TAG = AndroidUsbDriver.class.getSimpleName();

    public static final String SPARK_LXI_BUNDLE_FLAG = "SparkLXI";
    public static final String SPARK_LXI2_BUNDLE_FLAG = "SparkLXi2";


    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Name of the shared preferences used to store various app settings.
     */
    public static final String SPARK_LXI_SETTINGS = "Settings";

    /**
     * Standard USB bmRequestType values: 0x40 is a host-to-device vendor request to the device,
     * and 0xC0 is the device-to-host equivalent.
     */
    private static final int USB_REQUEST_TYPE_OUT = 0x40;
    private static final int USB_REQUEST_TYPE_IN = 0xC0;
    private static final int USB_VENDOR_ID_CALDAVO = 0x0945;

    // Brolight VID 34918 (0x8866)
    private static final int USB_VENDOR_ID_BROLIGHT = 0x8866;

    /**
     * Created on the first getInstance() call and returned on every later call.
     */
    private static AndroidUsbDriver sInstance;

    private UsbManager mUsbManager;
    private boolean mCheckValidity = false;
    /**
     * True until the first attach() in this process has reset both preference flags.
     */
    private boolean mInitLXiFlags = true;


    private PendingIntent mPermissionIntent;
    public static final String SPARK_LXI_TIME_STAMP = "SparkLXiTimeStamp";
    private Context mContext = null;

    public static AndroidUsbDriver getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidUsbDriver();
        }
        return sInstance;
    }

    private AndroidUsbDriver() {
        // nothing
    }

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // We have finished prompting the user for or receiving the result of a
                // permission request; clear the reference to the device attempting to connect
                mConnectingDevice = null;
                synchronized (this) {
                    // A grant opens the device and claims interface 0 here directly, using the
                    // same device-ID keys that the scan uses.
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null && intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Log.i(TAG, "permission granted for device " + usbDevice);

                        UsbInterface uif = usbDevice.getInterface(0);
                        UsbDeviceConnection con = mUsbManager.openDevice(usbDevice);
                        if (con == null) {
                            Log.w(TAG, "failed to open connection to device " + usbDevice);
                        } else if (!con.claimInterface(uif, true)) {
                            Log.w(TAG, "unable to claim interface for device " + usbDevice);
                            con.close();
                        } else {
                            mConnectedDevices.put(usbDevice.getDeviceId(), usbDevice);
                            mConnections.put(usbDevice.getDeviceId(), con);
                        }
                    } else if (usbDevice != null) {
                        // User declined to give permission to the device.
                        Log.w(TAG, "permission denied for device " + usbDevice);
                        // The ID stays blocked, so scans skip it, until a scan no longer sees the
                        // device and forgets it.
                        mBlockedDevices.add(usbDevice.getDeviceId());
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Any attach or detach triggers a full rescan; the intent's device is only checked
                // for null.
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (dev != null) {
                    findConnectedDevices();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (dev != null) {
                    findConnectedDevices();
                }
            } else {
                Log.i(TAG, "Android USB driver received unhandled intent" + action);
            }
        }
    };
    /**
     * Device IDs the user refused; a scan neither reconnects them nor asks for permission again.
     */
    private ArrayList<Integer> mBlockedDevices = new ArrayList<Integer>();
    /**
     * mConnectedDevices and mConnections share keys and are always added to and removed from
     * together.
     */
    private SparseArray<UsbDevice> mConnectedDevices = new SparseArray<UsbDevice>();
    private SparseArray<UsbDeviceConnection> mConnections =
            new SparseArray<UsbDeviceConnection>();
    /**
     * Non-null while a permission request is pending; it blocks further requests, and scans skip
     * this device.
     */
    private UsbDevice mConnectingDevice;

    /**
     * Synchronized on the driver, so concurrent rescans from the receiver and callers run one at a
     * time.
     */
    private synchronized void findConnectedDevices() {
        // Before attach() or after detach() a scan does nothing and leaves the registry as it is.
        if (mContext == null) {
            return;
        }

        ArrayList<UsbDevice> devicesToConnect = new ArrayList<UsbDevice>();
        ArrayList<Integer> foundDeviceIds = new ArrayList<Integer>();

        for (UsbDevice uDev : mUsbManager.getDeviceList().values()) {
            int dev_id = uDev.getDeviceId();

            if (uDev.getVendorId() != USB_VENDOR_ID_CALDAVO && uDev.getVendorId() != USB_VENDOR_ID_BROLIGHT)
                continue;

            // Checks run only on the first scan after OnForeground(), because the flag is cleared
            // at the end of each scan.
            if (mCheckValidity) {
                boolean deviceInvalid = false;

                // Checking a connected device involves making a vendor request.
                for (int iDev = 0; !deviceInvalid && iDev < mConnections.size(); iDev++) {
                    // This check is done for product IDs 15 and 16 only
                    if ((uDev.getProductId() == 15 || uDev.getProductId() == 16) && dev_id == mConnections.keyAt(iDev)) {
                        byte b[] = new byte[2];
                        // Device-to-host request 237 with a 2-byte buffer on the already open
                        // connection; a negative result marks the device invalid.
                        int n = vendorRequest(mConnections.keyAt(iDev), true, 237, 0, 0, b);
                        if (n < 0)
                            deviceInvalid = true;
                        Log.w(TAG, "Check device validity for " + uDev + ", invalid=" + deviceInvalid);
                    }
                }

                // An invalid device never reaches foundDeviceIds, so its connection is closed
                // below; the next scan, with checking off, can reconnect it.
                if (deviceInvalid)
                    continue;
            }

            // Recorded before the blocked and connected checks, so devices that are already known
            // still count as present and are not forgotten or closed.
            foundDeviceIds.add(dev_id);

            if (mBlockedDevices.contains(dev_id) || mConnectedDevices.get(dev_id) != null)
                continue;

            if (mConnectingDevice != null && mConnectingDevice.getDeviceId() == dev_id)
                continue; // Current device is being processed somewhere else

            devicesToConnect.add(uDev);
        }

        // Forget blocked devices that are no longer connected
        ArrayList<Integer> toForget = new ArrayList<Integer>();
        for (int devid : mBlockedDevices) {
            if (!foundDeviceIds.contains(devid))
                toForget.add(devid);
        }
        for (int devid : toForget) {
            // Integer.valueOf makes this remove by value; remove(int) would treat the ID as a list
            // index.
            mBlockedDevices.remove(Integer.valueOf(devid));
        }

        // Close connected devices that are no longer in the USB subsystem device list.
        toForget.clear();
        // Removal is deferred to the loop below, so the SparseArray is not changed while it is
        // being walked.
        for (int iDev = mConnections.size() - 1; iDev >= 0; iDev--) {
            int deviceId = mConnections.keyAt(iDev);
            UsbDeviceConnection con = mConnections.valueAt(iDev);
            if (!foundDeviceIds.contains(deviceId)) {
                con.close();
                toForget.add(deviceId);
            }
        }
        for (int devid : toForget) {
            mConnectedDevices.remove(devid);
            mConnections.remove(devid);
        }

        // Only one permission request can be pending, so the loop stops at the first device
        // without permission. Later devices are handled by a later scan.
        for (UsbDevice dev : devicesToConnect) {
            if (!mUsbManager.hasPermission(dev)) {
                Log.w(TAG, "UsbDevice.openDevice() failed");
                requestDevicePermission(dev);
                break;
            }
            UsbDeviceConnection con = mUsbManager.openDevice(dev);
            if (con == null) {
                // Not opened, e.g. just unplugged: a later scan tries the device again.
                Log.w(TAG, "UsbManager.openDevice() failed");
                continue;
            }
            // A failed claim also leads to a permission request and ends this pass.
            if (!con.claimInterface(dev.getInterface(0), true)) {
                con.close();
                Log.w(TAG, "UsbDeviceConnection.claimInterface() failed");
                requestDevicePermission(dev);
                break;
            }
            mConnectedDevices.put(dev.getDeviceId(), dev);
            mConnections.put(dev.getDeviceId(), con);
        }

        mCheckValidity = false;
    }

    private void requestDevicePermission(UsbDevice dev) {
        if (mUsbManager == null) {
            Log.e(AndroidUsbDriver.TAG, "UsbManager is null; did you call attach()?");
            return;
        }
        if (mPermissionIntent == null) {
            Log.e(AndroidUsbDriver.TAG, "Permission PendingIntent is null; cannot request permission");
            return;
        }
        // The reference is cleared by the receiver when the permission result arrives, which
        // allows the next request.
        if (mConnectingDevice == null) {
            // Ask the user for permission to use the device and store a reference to it
            // to prevent additional permission requests for it
            mConnectingDevice = dev;
            try {
                mUsbManager.requestPermission(dev, mPermissionIntent);
            } catch (Exception e) {
                Log.e(AndroidUsbDriver.TAG, "Failed to request USB permission", e);
            }
        } else {
            Log.w(TAG, "permission request already in progress");
        }
    }

    /**
     * @param context used to obtain the usb system service
     */
    public void attach(Context context) {
        mContext = context;

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(mContext.getPackageName());
        // On API 31 and later the PendingIntent must state its mutability; FLAG_MUTABLE lets the
        // system add the device and grant extras to the broadcast.
        int adjustPermissionFlags = AndroidVersionHelper.isApi31Availble()
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, adjustPermissionFlags);


        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Not exported, yet system USB broadcasts and this app's own permission broadcast are
        // still delivered.
        ContextCompat.registerReceiver(mContext, mUsbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // Mark the Spark LXi flags as disconnected the first time the driver is attached
        SharedPreferences settings =
                context.getSharedPreferences(SPARK_LXI_SETTINGS, Context.MODE_PRIVATE);
        // Runs once per process, because the singleton keeps mInitLXiFlags false after the first
        // attach.
        if (settings != null && mInitLXiFlags) {
            settings.edit().putBoolean(SPARK_LXI_BUNDLE_FLAG, false).commit();
            settings.edit().putBoolean(SPARK_LXI2_BUNDLE_FLAG, false).commit();

            mInitLXiFlags = false;
        }
    }

    /**
     * Must follow attach(), since mContext is dereferenced here; afterwards scans do nothing until
     * the next attach().
     */
    public void detach() {
        mUsbManager = null;
        mContext.unregisterReceiver(mUsbReceiver);
        mContext = null;
    }

    public void destroy() {
    }

    /**
     * Rescans first, then returns the registered IDs in SparseArray key order, which is ascending.
     */
    public int[] getDeviceList() {
        findConnectedDevices();

        int[] ids = new int[mConnectedDevices.size()];
        int size = mConnectedDevices.size();
        for (int idx = 0; idx < size; ++idx) {
            ids[idx] = mConnectedDevices.keyAt(idx);
        }
        return ids;
    }

    public String getDeviceName(int deviceId) {
        // The ID must be registered; otherwise get() returns null and this call throws a
        // NullPointerException, as do the two getters below.
        return mConnectedDevices.get(deviceId).getDeviceName();
    }

    public int getVendorId(int deviceId) {
        return mConnectedDevices.get(deviceId).getVendorId();
    }

    public int getProductId(int deviceId) {
        return mConnectedDevices.get(deviceId).getProductId();
    }

    /**
     * Connections are opened and closed only by scans, so this and disconnect() always return true
     * without doing anything, and so does reset().
     */
    public boolean connect(int deviceId) {
        return true;
    }

    public boolean disconnect(int id) {
        return true;
    }

    /*
     * Calls disconnect() and then connect().
     */
    public boolean reset(int deviceId) {
        disconnect(deviceId);
        connect(deviceId);
        return true;
    }

    /**
     * Writes 12 little-endian bytes per device: ID, vendor ID and product ID. Two devices need 24
     * bytes, and a smaller array throws BufferOverflowException.
     */
    public int getDevices(byte[] data) {
        findConnectedDevices();

        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        int nDevices = mConnectedDevices.size();
        for (int iDev = 0; iDev < nDevices; iDev++) {
            UsbDevice dev = mConnectedDevices.valueAt(iDev);
            buf.putInt(dev.getDeviceId());
            buf.putInt(dev.getVendorId());
            buf.putInt(dev.getProductId());
        }

        return nDevices;
    }

    public void OnForeground() {
        // Flag to check the device validity again on the next call to findConnectedDevices()
        mCheckValidity = true;
    }

    /**
     * Returns -1 when the device has no connection. Reads return the number of bytes received. For
     * writes, a positive byte count is clamped to 0, so success gives 0 and errors stay negative.
     * The timeout is 5000 ms.
     */
    public int vendorRequest(int deviceId, boolean deviceToHost, int request, int value, int index, byte[] data) {
        UsbDeviceConnection con = mConnections.get(deviceId);
        if (con == null)
            return -1;

        int ret = con.controlTransfer(deviceToHost ? USB_REQUEST_TYPE_IN : USB_REQUEST_TYPE_OUT, request, value, index, data, data.length, 5000);
        if (!deviceToHost)
            ret = Math.min(ret, 0);

        return ret;
    }

    private int ts() {
        // Uptime in milliseconds taken modulo 100000, so the value wraps every 100 seconds.
        return ((int) SystemClock.uptimeMillis()) % 100000;
    }

    public int bulkRead(int deviceId, byte[] data, int timeout) {
        UsbDevice dev = mConnectedDevices.get(deviceId);
        UsbDeviceConnection con = mConnections.get(deviceId);
        if (dev == null || con == null)
            return -1;

        // Brolight devices use a fixed, longer read timeout
        int readTimeout = dev.getVendorId() == USB_VENDOR_ID_BROLIGHT ? 1100 : timeout;

        // The second vendor reads from endpoint 1 with 1100 ms; other devices read from endpoint 0
        // with the caller's timeout.
        int endpointIndex = dev.getVendorId() == USB_VENDOR_ID_BROLIGHT ? 1 : 0;
        return con.bulkTransfer(dev.getInterface(0).getEndpoint(endpointIndex), data, data.length, readTimeout);
    }

    public int bulkWrite(int deviceId, byte[] data, int timeout) {
        UsbDevice dev = mConnectedDevices.get(deviceId);
        UsbDeviceConnection con = mConnections.get(deviceId);
        if (dev == null || con == null)
            return -1;

        UsbInterface iface = dev.getInterface(0);
        UsbEndpoint ep;
        // With two or more endpoints the write endpoint is the one bulkRead() does not use; a
        // single endpoint is shared, and none gives -1.
        if (iface.getEndpointCount() >= 2) {
            ep = iface.getEndpoint(dev.getVendorId() == USB_VENDOR_ID_BROLIGHT ? 0 : 1);
        } else if (iface.getEndpointCount() == 1) {
            ep = iface.getEndpoint(0);
        } else {
            return -1;
        }
        return con.bulkTransfer(ep, data, data.length, timeout);
    }

    public void SetLXiFlag() {
        // Without an attached context nothing is stored and OnboardGPSSensor is not notified; the
        // flag set here is the one attach() reset to false.
        if (mContext != null) {
            SharedPreferences settings = mContext.getSharedPreferences(SPARK_LXI_SETTINGS,
                    Context.MODE_PRIVATE);
            settings.edit().putBoolean(SPARK_LXI_BUNDLE_FLAG, true).commit();
            // Let the OnboardSensor implementation (Java side) know the Spark sensor is connected.
            OnboardGPSSensor.getInstance().onDeviceIdentified();
        }
    }

    public void SetLXi2Flag() {
        if (mContext != null) {
            SharedPreferences settings = mContext.getSharedPreferences(SPARK_LXI_SETTINGS,
                    Context.MODE_PRIVATE);
            settings.edit().putBoolean(SPARK_LXI2_BUNDLE_FLAG, true).commit();
            // Let the OnboardSensor implementation (Java side) know the new Spark sensor is connected.
            OnboardGPSSensor.getInstance().onDeviceIdentified();
        }
    }

    /**
     * Only logs the two values; nothing is sent to the device.
     */
    public void SendDebuggingInfo(int deviceID, int debugDataCategory) {
        Log.i(TAG, "SendDebuggingInfo sent category " + deviceID + " and info " + debugDataCategory);
    }

}
