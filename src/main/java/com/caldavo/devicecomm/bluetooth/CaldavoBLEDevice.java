/*
 * Wraps one Android BluetoothDevice as a GATT client whose blocking calls are driven from native
 * code, with results going back through native callbacks keyed by the device's hashCode(). Connect
 * posts connectGatt to the main looper. It then blocks until onServicesDiscovered fills
 * mCharacteristics, keyed by the 32-bit value from GetUuidHash, and afterwards requests a larger
 * MTU. EnableNotifications, SendData and RecvDataReq look up a characteristic by that key, start
 * an asynchronous GATT operation and block on a WaitSynchronizer until the matching callback
 * clears it. The synchronizers wait on this instance's monitor, and wait() releases it so the
 * callbacks can take it to signal. Received values, errors and unexpected disconnects reach native
 * code through onRecvData, onDeviceError and onDisconnectDevice.
 */
package com.caldavo.devicecomm.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.caldavo.devicecomm.android.AndroidVersionHelper;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CaldavoBLEDevice {

    private static final String TAG = "CaldavoBLEDevice";
    private static final String TAG_RSSI = "CaldavoBLERSSI";

    private final boolean logData = false;
    private final boolean logConnect = true;
    private final boolean logWaits = false;

    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private Context mContext;
    private String mName;
    /**
     * Holds BluetoothProfile STATE_* values; written by Connect's posted runnable, Disconnect and
     * onConnectionStateChange, and read by onGattError and IsConnected.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothGatt mGatt;
    private int mInterfaceID = 0;
    /**
     * Shared by SendData and RecvDataReq; cleared by onCharacteristicWrite and
     * onCharacteristicRead.
     */
    private WaitSynchronizer mSynchronizer = new WaitSynchronizer();
    /**
     * Cleared by onServicesDiscovered in either outcome and by onMtuChanged, so Connect uses it
     * twice in sequence.
     */
    private WaitSynchronizer mConnectSynchronize = new WaitSynchronizer();
    /**
     * Cleared only by onDescriptorWrite, whatever its status.
     */
    private WaitSynchronizer mDescriptorWriteSynchronize = new WaitSynchronizer();

    /**
     * Characteristics from all services share one map, so two with the same key (one UUID in two
     * services, or a folded collision) leave only the last one put.
     */
    private HashMap<Integer, BluetoothGattCharacteristic> mCharacteristics =
            new HashMap<Integer, BluetoothGattCharacteristic>();

    /**
     * Set true only by a successful onServicesDiscovered; reset by the disconnect callback and by
     * Disconnect.
     */
    private boolean mServiceDiscoveryComplete = false;

    private boolean mHasLoggedData = false;

    public CaldavoBLEDevice(Context context, BluetoothDevice device, Integer iid, BluetoothAdapter adapter, String name) {
        mAdapter = adapter;
        mDevice = device;
        mName = name;
        mContext = context;
        mInterfaceID = iid;

        Log.d(TAG, "Created Caldavo BLE Device " + mName + " Interface ID:" + Integer.toString(iid));
        onAddDevice("N" + mName + ";" + "H" + mDevice.hashCode() + ";" + "I" + Integer.toString(mInterfaceID) + ";" + "A" + mDevice.getAddress() + ";");
    }

    // BEGIN Bluetooth GATT API Callbacks

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                // The new state is stored before branching so onGattError, called from here, sees
                // it. If discoverServices refuses, the error is reported, but Connect keeps
                // waiting until its timeout. On disconnection, a prior STATE_DISCONNECTING, which
                // only Disconnect sets, marks a requested drop; any other prior state is reported
                // to native code as a lost device.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    int oldState = mConnectionState;
                    mConnectionState = newState;

                    Log.i(TAG, "onConnectionStateChange with status " + status + " new State " + newState);
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (logConnect) Log.i(TAG, mName + " Connected to GATT server.");

                        if (logConnect) Log.i(TAG, mName + " Attempting to start service discovery:");
                        boolean discoverStatus = gatt.discoverServices();
                        if (!discoverStatus)
                            onGattError(BluetoothGatt.GATT_FAILURE);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        gatt.close();
                        mServiceDiscoveryComplete = false;
                        if (oldState == BluetoothProfile.STATE_DISCONNECTING) {
                            if (logConnect)
                                Log.i(TAG, mName + " Disconnected through User Interface.");
                        } else {
                            Log.w(TAG, mName + " Disconnected via powering device Off");
                            onDisconnectDevice(mDevice.hashCode(), BluetoothGatt.GATT_FAILURE);
                        }
                    } else {
                        if (logConnect)
                            Log.i(TAG, mName + " GATT server connection state changed to " + newState);
                        if (status != BluetoothGatt.GATT_SUCCESS)
                            onGattError(status);

                    }
                }

                // The connect synchronizer is released in both outcomes, so Connect cannot tell
                // success from its wait result and checks mServiceDiscoveryComplete instead.
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        List<BluetoothGattService> services = gatt.getServices();
                        for (BluetoothGattService s : services) {
                            List<BluetoothGattCharacteristic> chars = s.getCharacteristics();
                            for (BluetoothGattCharacteristic c : chars) {
                                mCharacteristics.put(CaldavoBLEDevice.GetUuidHash(c.getUuid()), c);
                            }
                        }

                        mServiceDiscoveryComplete = true;
                        Log.i(TAG, "GATT Service discovery complete");

                    } else {
                        Log.w(TAG, mName + " onServicesDiscovered received error status: " + status);
                        onGattError(status);
                    }

                    mConnectSynchronize.WaitFinished();
                }

                // Releases EnableNotifications without looking at status, so its result only says
                // the write finished in time.
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.w(TAG, "onDescriptorWrite " + status);
                    mDescriptorWriteSynchronize.WaitFinished();
                }

                // The waiting RecvDataReq is released before the value is passed on, so it can
                // return before onRecvData has delivered the bytes.
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {

                    mSynchronizer.WaitFinished();

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onRecvData(mDevice.hashCode(), CaldavoBLEDevice.GetUuidHash(characteristic.getUuid()), characteristic.getValue());
                    } else {
                        Log.w(TAG, "onCharacteristic read received error status: " + status);
                        onGattError(status);
                    }
                }

                // Notifications arrive here once EnableNotifications has set both the local flag
                // and the descriptor; they reach native code the same way as read results.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    onRecvData(mDevice.hashCode(), CaldavoBLEDevice.GetUuidHash(characteristic.getUuid()), characteristic.getValue());
                }

                // SendData's wait still succeeds after a failed status, so that failure reaches
                // native code only through onGattError.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.w(TAG, "onCharacteristicWrite received error status: " + status);
                        onGattError(status);
                    }

                    mSynchronizer.WaitFinished();
                }

                // Releases Connect's second wait; the granted mtu is only logged, and a failed
                // status releases it too.
                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    Log.i(TAG, "MTU changed: size=" + mtu + ", status=" + status);
                    mConnectSynchronize.WaitFinished();
                }

                // Errors are forwarded only while connected or disconnecting; during
                // STATE_CONNECTING or after disconnection they are only logged.
                private void onGattError(int error) {
                    Log.w(TAG, "OnGattError " + error);

                    if (mConnectionState == BluetoothProfile.STATE_CONNECTED ||
                            mConnectionState == BluetoothProfile.STATE_DISCONNECTING) {
                        onDeviceError(mDevice.hashCode(), error);
                    }
                }
            };


    // BEGIN JNI callbacks
    public native void onAddDevice(String info);

    /**
     * Every one of these but onAddDevice takes mDevice.hashCode() as the key announced in
     * onAddDevice's H field.
     */
    public native void onUpdateDeviceFlags(int hash, boolean hasLoggedData, boolean isLogging, int ifaceSubType);

    public native void onUpdateRSSI(int hash, int rssi, int txPower);

    public native void onDeviceError(int hash, int errorCode);

    public native void onDisconnectDevice(int hash, int state);

    public native void onRecvData(int hash, int characteristic, byte recvData[]);
    // END JNI callbacks


    public synchronized boolean Connect() {
        // Blocks for up to 6000 ms for connection plus discovery, then up to 3000 ms for the MTU
        // change. Called on the main thread, it would hold up the posted connect until the wait
        // timed out.
        boolean success = false;

        if (mDevice != null && mContext != null) {
            // Post the GATT connection to the main thread
            Handler handler = new Handler(mContext.getMainLooper());
            Runnable connect = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, mName + " calling connectGatt from UI thread");
                    mConnectionState = BluetoothProfile.STATE_CONNECTING;

                    if (AndroidVersionHelper.isApi23Available())
                        mGatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    else
                        mGatt = mDevice.connectGatt(mContext, false, mGattCallback);

                }
            };

            // WaitStart precedes the post, so a callback firing before WaitForAction begins still
            // clears the flag and the wait returns at once.
            mConnectSynchronize.WaitStart();
            handler.post(connect);

            success = mConnectSynchronize.WaitForAction("Connect to device", "read", 6000);

            if (success) {
                // After connecting, request a larger MTU than the default
                mConnectSynchronize.WaitStart();
                Log.i(TAG, "Requesting MTU size of 150");
                // The result of this wait is ignored, so a missed onMtuChanged costs only the 3000
                // ms.
                mGatt.requestMtu(150);
                mConnectSynchronize.WaitForAction("Request MTU", "read", 3000);
            }

            // Replaces the constructor's name with the device's own, which GetDeviceName then
            // returns, even after a failed attempt.
            mName = mDevice.getName();
            Log.d(TAG, mName + " Connect initiated");

            // Covers a timeout, a failed discovery and a callback that came too late.
            if (!mServiceDiscoveryComplete) {
                success = false;
                Log.d(TAG, "service discovery failed");
                // Release the GATT client, so that a retry does not open a second one.
                BluetoothGatt gatt = mGatt;
                // Disconnect sets STATE_DISCONNECTING and clears mGatt, so the later disconnect
                // callback counts as requested and is not reported to native code.
                Disconnect();
                if (gatt != null)
                    gatt.close();
            }
        } else {
            Log.w(TAG, "Attempt to connect with missing device or context");
        }

        return success;
    }


    /**
     * Not synchronized, so it can run while another thread is blocked in a wait. Returns true
     * whenever device and context exist, even with no GATT client open.
     */
    public boolean Disconnect() {
        boolean success = false;

        if (mDevice != null && mContext != null) {
            if (mGatt != null) {
                // Set before disconnect() so onConnectionStateChange sees it as the old state.
                mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
                mGatt.disconnect();
                // Clearing mGatt makes later EnableNotifications, SendData and RecvDataReq calls
                // return false until the next Connect().
                mGatt = null;
                mServiceDiscoveryComplete = false;
            }
            Log.d(TAG, mDevice.getName() + " Disconnect initiated");
            success = true;
        } else {
            Log.w(TAG, "Attempt to disconnect with missing device or context");
        }

        return success;
    }

    public boolean IsConnected() {
        // Both conditions are required: STATE_CONNECTED comes before service discovery is
        // complete.
        return mConnectionState == BluetoothProfile.STATE_CONNECTED &&
                mServiceDiscoveryComplete;
    }

    public BluetoothDevice GetDevice() {
        return mDevice;
    }

    /**
     * Gives an empty string, not null, when there is no device.
     */
    public String GetDeviceAddress() {
        String address = "";

        if (mDevice == null) {
            Log.w(TAG, "Attempt to get device address with no device!");
        } else {
            address = mDevice.getAddress();
        }

        return address;
    }

    public String GetDeviceName() {
        String name = "";

        if (mDevice == null) {
            Log.w(TAG, "Attempt to get device name with no device!");
        } else {
            name = mName;
        }

        return name;
    }

    public int GetConnectionState() {
        return mConnectionState;
    }

    /**
     * Forwards the values under the device hash; with device or context missing it only logs.
     */
    public void UpdateRSSI(int rssi, int txPower) {

        if (mDevice != null && mContext != null) {
            onUpdateRSSI(mDevice.hashCode(), rssi, txPower);
        } else {
            Log.w(TAG_RSSI, "Attempt to Update RSSI with missing device or context");
        }

    }

    /**
     * Same guard and key as UpdateRSSI. The flags pass through unchanged, and mHasLoggedData is
     * not consulted.
     */
    public void UpdateDeviceFlags(boolean hasLoggedData, boolean isLogging, int ifaceSubType) {
        if (mDevice != null && mContext != null) {
            onUpdateDeviceFlags(mDevice.hashCode(), hasLoggedData, isLogging, ifaceSubType);
        } else {
            Log.w(TAG, "Attempt to Update DeviceFlags with missing device or context");
        }
    }

    /**
     * Null, with a hex log, for a key not seen in any successful discovery; callers treat null as
     * failure.
     */
    private BluetoothGattCharacteristic FindCharacteristic(int uuidHash) {

        BluetoothGattCharacteristic result = mCharacteristics.get(uuidHash);

        if (result == null) {
            Log.w(TAG, "Failed to find characteristic: " + Integer.toHexString(uuidHash));
        }

        return result;
    }

    /**
     * The return value is the 2000 ms descriptor-write wait, which replaces
     * setCharacteristicNotification's result.
     */
    public synchronized boolean EnableNotifications(int uuidHash, boolean isEnabled) {

        BluetoothGattCharacteristic c = FindCharacteristic(uuidHash);
        boolean success = c != null && mGatt != null;

        if (success) {
            // enable notifications locally
            success = mGatt.setCharacteristicNotification(c, isEnabled);
            Log.w(TAG, "Enable BLE characteristic notifications finished "
                    + success + ", uuid: " + uuidHash
                    + ", enable: " + isEnabled);

            // we also need to set the descriptor before we can count on notifications
            mDescriptorWriteSynchronize.WaitStart();
            // 0x2902 is the Bluetooth Client Characteristic Configuration Descriptor, which the
            // remote side reads to decide whether to send notifications.
            UUID cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = c.getDescriptor(cccd);

            // set the descriptor
            descriptor.setValue(isEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);

            success = mDescriptorWriteSynchronize.WaitForAction("WriteDescriptor", "writeDescriptor", 2000);
        } else {
            Log.w(TAG, "Enable Notifications failed to find characteristic! "
                    + uuidHash
                    + ", enable: " + isEnabled);
        }
        return success;
    }

    /**
     * Returns false for an unknown key, no GATT client, or a write that writeCharacteristic
     * refuses. Otherwise it waits for onCharacteristicWrite (3000 ms with response, 2000 ms
     * without), except for program segments.
     */
    public synchronized boolean SendData(int uuidHash, byte[] data, boolean waitForResponse) {

        boolean success = false;

        BluetoothGattCharacteristic c = FindCharacteristic(uuidHash);

        if (c != null && mGatt != null) {

            // Started before the write so an early callback is not lost.
            mSynchronizer.WaitStart();

            // Set up the write Type
            int type = waitForResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            c.setWriteType(type);

            c.setValue(data);

            success = mGatt.writeCharacteristic(c);

            if (success) {

                // Writes of CV3 program segments don't wait for a response
                boolean isSendingCV3ProgSegment = false;
                // Reads fields laid out by the 0x4A5C branch of GetUuidHash. The shift is signed,
                // so chip equals 0x4A only when bit 31 is clear. Example: 0x4A000305 gives chip
                // 0x4A, tileNum 3 and low byte 5, a segment write.
                int chip = (uuidHash & 0xFF000000) >> 24;
                int tileNum = (uuidHash & 0x0000FF00) >> 8;

                if ( chip == 0x4A &&
                        (uuidHash & 0x000000FF) == 5 &&
                        (tileNum > 0 && tileNum < 10)) {
                    isSendingCV3ProgSegment = true;
                }

                // Segment writes return once the write is queued. The flag stays set until the
                // callback arrives, and the next WaitStart sets it again anyway.
                if ( isSendingCV3ProgSegment)
                {
                    success = true;
                }
                else {
                    int waitTimeMs = waitForResponse ? 3000 : 2000;
                    success = mSynchronizer.WaitForAction("SendData", "write", waitTimeMs);
                }
            }
        }
        return success;
    }

    /**
     * True only says onCharacteristicRead arrived within 3000 ms; the bytes reach native code via
     * onRecvData, not this return value.
     */
    public synchronized boolean RecvDataReq(int uuidHash, int dataLength) {
        boolean success = false;

        BluetoothGattCharacteristic c = FindCharacteristic(uuidHash);

        if (c != null && mGatt != null) {
            mSynchronizer.WaitStart();
            success = mGatt.readCharacteristic(c);

            if (success) {
                success = mSynchronizer.WaitForAction("RecvDataReq", "read", 3000);
            }
        }
        return success;
    }

    // Deferred receiving is not implemented; always reports success.
    public boolean SetDeferredRecvData(boolean deferRecvData) {
        return true;
    }


    /**
     * Only stores the flag for GetHasLoggedData; nothing here sends it to native code.
     */
    public void SetHasLoggedData(boolean hasLoggedData) {
        mHasLoggedData = hasLoggedData;
    }

    public boolean GetHasLoggedData() {
        return mHasLoggedData;
    }

    /**
     * Three cases, checked in order: the 0x4A5C prefix, the Bluetooth base UUID, then a fold of
     * all 16 bytes.
     */
    public static int GetUuidHash(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();

        // UUIDs starting with 0x4A5C map to 0x4A0000 plus two bytes of the UUID
        if (most >> 48 == 0x4A5CL) {
            // Example: for 4A5C0003-0500-..., bits 39..32 (0x03) move to bits 15..8 and bits
            // 23..16 (0x05) to bits 7..0, giving 0x4A000305.
            return (int) (0x4A000000L | ((most >> 24) & 0xFF00L) | ((most >> 16) & 0xFFL));
        } else {
            ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
            byteBuffer.putLong(most);
            byteBuffer.putLong(least);
            byte[] uuidBytes = byteBuffer.array();

            // Each group of four bytes is read little-endian. The masks drop the sign bits that
            // widening a negative byte would spread.
            int first =
                    ((uuidBytes[0] << 0) & 0xFF) |
                            ((uuidBytes[1] << 8) & 0xFF00) |
                            ((uuidBytes[2] << 16) & 0xFF0000) |
                            ((uuidBytes[3] << 24) & 0xFF000000);

            int second =
                    ((uuidBytes[4] << 0) & 0xFF) |
                            ((uuidBytes[5] << 8) & 0xFF00) |
                            ((uuidBytes[6] << 16) & 0xFF0000) |
                            ((uuidBytes[7] << 24) & 0xFF000000);

            int third =
                    ((uuidBytes[8] << 0) & 0xFF) |
                            ((uuidBytes[9] << 8) & 0xFF00) |
                            ((uuidBytes[10] << 16) & 0xFF0000) |
                            ((uuidBytes[11] << 24) & 0xFF000000);

            int fourth =
                    ((uuidBytes[12] << 0) & 0xFF) |
                            ((uuidBytes[13] << 8) & 0xFF00) |
                            ((uuidBytes[14] << 16) & 0xFF0000) |
                            ((uuidBytes[15] << 24) & 0xFF000000);

            // Bytes 5f 9b 34 fb read little-endian give 0xFB349B5F; these end the Bluetooth base
            // UUID, so assigned short UUIDs take this branch. In the other branch the sum wraps on
            // overflow, so different UUIDs can fold to one key.
            if (fourth == 0xFB349B5F) {
                // This returns the 16-bit UUID, in the range 0..0xFFFF. For example,
                // 00002a37-0000-1000-... gives 0x2A37.
                return (int) (most >> 32) & 0xffff;
            } else {

                // Fold the four little-endian ints of the UUID into one
                return ~(first + second + third + fourth);
            }
        }
    }

    /**
     * Hex with no leading zeros: 0x2A37 gives "2a37", while a negative key gives all eight digits.
     */
    public static String GetUuidHashStr(UUID uuid) {
        return Integer.toHexString(GetUuidHash(uuid));
    }

    /**
     * A one-shot flag plus wait/notify on the device's monitor, used in the order WaitStart, GATT
     * call, WaitForAction, with the callback calling WaitFinished. Any WaitFinished clears the
     * flag, including one from an earlier operation that timed out.
     */
    private class WaitSynchronizer {

        private boolean mWaiting = false;
        private long mWaitStartTimestamp = 0;
        private String mWaitString;

        public WaitSynchronizer() {
        }

        /**
         * Called while the blocking method holds the monitor, before the GATT call that triggers
         * the callback.
         */
        public void WaitStart() {
            mWaiting = true;
        }

        /**
         * True when WaitFinished cleared the flag in time. A negative timeout becomes 100 ms; zero
         * returns true without checking the flag. An interrupt ends the wait early, and the result
         * then reflects the flag as it stands.
         */
        public boolean WaitForAction(String who, String action, int timeoutMs) {

            mWaitString = who + " waiting for " + action + " timeout " + Integer.toString(timeoutMs);

            // timeoutMs < 0 is an error, = 0 means we don't wait at all
            if (timeoutMs < 0) {
                Log.w(TAG, "Invalid timeout in WaitForAction, using 100ms");
                timeoutMs = 100;
            } else if (timeoutMs == 0) {
                return true;
            }

            try {
                synchronized (CaldavoBLEDevice.this) {
                    // A wakeup meant for another synchronizer on the shared monitor, or a spurious
                    // one, resumes the wait for what is left of the timeout.
                    long deadline = System.nanoTime() + timeoutMs * 1000000L;
                    long leftMs = timeoutMs;
                    // leftMs > 0 also keeps wait(0), which has no limit, from running. With 2000
                    // ms and a stray wakeup at 500 ms, it waits again for about 1500 ms.
                    while (mWaiting && leftMs > 0) {
                        CaldavoBLEDevice.this.wait(leftMs);
                        leftMs = (deadline - System.nanoTime()) / 1000000L;
                    }
                }
            } catch (InterruptedException e) {
                Log.w(TAG, who + "Wait for " + action + ": Unexpected Interruption");
            }

            if (mWaiting) {
                Log.w(TAG, "**** ERROR: " + mWaitString + " WAIT TIMEOUT  ****");
            }

            return (!mWaiting);
        }

        public void WaitFinished() {
            synchronized (CaldavoBLEDevice.this) {
                mWaiting = false;
                // Connect, EnableNotifications, SendData and RecvDataReq hold this monitor. wait()
                // releases it, so callbacks can get in here while a caller is blocked. All waiters
                // wake, so the one this synchronizer's flag belongs to is among them.
                CaldavoBLEDevice.this.notifyAll();
            }
        }

    }


}
