/*
 * Buffers readings from the device's ambient temperature sensor into a fixed-period series of
 * doubles. attach() registers a listener that replaces the current Temperature holder on each
 * event and, while sampling, pads the queue with that value once per elapsed period.
 * readSampleData() does the same padding and then drains queued values into a little-endian byte
 * buffer, 8 bytes per reading; outside a sampling run it returns only the current reading. The
 * listener and the readers share mSensorValue, mSampleTime, mSampleCount and the queue, and more
 * than MAX_SAMPLE_BUFFER_SIZE pending values end the run.
 */
package com.caldavo.devicecomm.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OnboardTempProbe {

    private static final String TAG = OnboardTempProbe.class.getSimpleName();

    // Android sensor service
    private SensorManager mSensorManager;
    private Sensor mSensor;

    // Probe state
    private boolean mSampling = false;

    // Sample buffer
    protected static final int MAX_SAMPLE_BUFFER_SIZE = 4096;
    private int mSamplePeriod = 100;
    /**
     * Elapsed-realtime milliseconds of the last queued slot; each slot advances it by
     * mSamplePeriod.
     */
    private long mSampleTime = Long.MIN_VALUE;
    /**
     * Tracks the queue length alongside the queue: it goes up per offer and down per read.
     */
    private long mSampleCount;
    /**
     * Starts at 0.0 degC, so reads before any sensor event return zero.
     */
    private Temperature mSensorValue = new Temperature();
    private ConcurrentLinkedQueue<Temperature> mSampleBuffer;

    // Singleton reference
    public static OnboardTempProbe sInstance;

    public static OnboardTempProbe getInstance() {
        if (sInstance == null) sInstance = new OnboardTempProbe();
        return sInstance;
    }

    public OnboardTempProbe() {
        mSampling = false;
        mSampleBuffer = new ConcurrentLinkedQueue<Temperature>();
    }

    public void attach(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registers only when the device has an ambient temperature sensor; otherwise mSensor
        // stays null and IsConnected() reports false.
        if ((mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)) != null) {
            mSensorManager.registerListener(sensorListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void detach() {
        // Unregisters only if attach() found a sensor; both references are cleared either way, so
        // attach() must be called again before further use.
        if (mSensor != null) {
            mSensorManager.unregisterListener(sensorListener);
        }
        mSensor = null;
        mSensorManager = null;
    }

    public boolean IsConnected() {
        return mSensor != null;
    }

    public boolean startSampling(int samplePeriod) {
        // The period is in milliseconds of elapsed realtime, and the queue and counter are reset
        // so each run starts empty.
        mSamplePeriod = samplePeriod;
        mSampleTime = SystemClock.elapsedRealtime();
        mSampleCount = 0;
        mSampleBuffer.clear();
        mSampling = true;

        return true;
    }

    public boolean stopSampling() {
        mSampling = false;
        return true;
    }

    public int sampleOneMeasurement(byte[] buffer) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // A buffer shorter than 8 bytes makes putDouble throw; the exception is caught and 0 is
        // returned.
        try {
            byteBuffer.putDouble(mSensorValue.degC);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteBuffer.position();
    }

    public int readSampleData(byte[] buffer) {
        if (!mSampling) return sampleOneMeasurement(buffer);

        try {
            // Catches up on periods that elapsed since the last sensor event, so slots exist even
            // when the value has not changed. On overflow the run has already been ended and
            // reset, and the read goes on with an empty queue.
            updateSampleBuffer();
        } catch (SampleBufferOverflowException e) {
            Log.w(TAG, "sample buffer is full", e);
        }

        // Read data
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Writes whole 8-byte values only; anything that does not fit stays queued.
        while (byteBuffer.remaining() >= DEFAULT_SAMPLE_SIZE) {
            try {
                if (mSampleBuffer.size() == 0) {
                    break;
                } else {
                    Temperature measurement = mSampleBuffer.poll();
                    if (measurement != null) {
                        mSampleCount--;
                        byteBuffer.putDouble(measurement.degC);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error", e);
                break;
            }
        }

        return byteBuffer.position();
    }

    private void updateSampleBuffer() throws SampleBufferOverflowException {
        long time = SystemClock.elapsedRealtime();
        // Each elapsed period gets one entry of the current reading: with a period of 100 and 350
        // ms elapsed, entries are added at +100, +200, +300 and +400, four in all, leaving
        // mSampleTime ahead of now.
        while (mSampleTime < time) {

            mSampleTime += mSamplePeriod;
            // Queued entries keep their value because onSensorChanged() replaces the holder
            // instead of editing it.
            mSampleBuffer.offer(mSensorValue);

            // Going past the cap ends the run and discards everything queued, then signals the
            // caller.
            if (++mSampleCount > MAX_SAMPLE_BUFFER_SIZE) {
                mSampling = false;
                mSampleBuffer.clear();
                mSampleTime = time;
                mSampleCount = 0;

                throw new SampleBufferOverflowException();
            }
        }
    }

    /**
     * Temperature Value holder
     */
    private class Temperature {
        double degC = 0.0;
    }

    private class SampleBufferOverflowException extends Exception { }

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            System.out.println("Accelerometer accuracy changed: " + accuracy);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Reset
            mSensorValue = new Temperature();

            // Set sensor value
            mSensorValue.degC = event.values[0];

            // Add to sample buffer if sampling
            if (mSampling) {
                // The catch repeats the reset that updateSampleBuffer() already performed before
                // throwing.
                try {
                    updateSampleBuffer();
                } catch (SampleBufferOverflowException e) {
                    mSampling = false;
                    mSampleBuffer.clear();
                    mSampleTime = SystemClock.elapsedRealtime();
                    mSampleCount = 0;
                    Log.w(TAG, "sample buffer overflow", e);
                }
            }
        }
    };

    private static final int DEFAULT_SAMPLE_SIZE = 8; // 8 bytes
}
