/*
 * Reads the phone's accelerometer and packs readings into byte buffers, either as one instant
 * reading or as a stream of samples taken at a fixed period. The sensor listener keeps overwriting
 * mSensorValue with the latest values. While sampling is on, both sensor callbacks and reads call
 * updateSampleBuffer, which adds one snapshot for each elapsed period. readSampleData then drains
 * the queue into 16-byte little-endian records. attach must come before any readings arrive, and
 * startSampling must be called before the timed path is used.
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

public class OnboardAccelerometer {

    /**
     * Limit on queued samples; going past it stops sampling and throws the queue away.
     */
    protected static final int MAX_SAMPLE_BUFFER_SIZE = 4096;

    private static final String TAG = OnboardAccelerometer.class.getSimpleName();
    private static final int DEFAULT_SAMPLE_SIZE = 4 * 4;   // #elements * #bytes_per_element

    private class Vector3D {
        float x, y, z;
    }

    private class SampleBufferOverflowException extends Exception {}

    /**
     * Only startSampling sets this true; it goes false on stop or overflow, after which reads fall
     * back to instant samples.
     */
    private boolean mSampling = false;
    private int mSamplePeriod = 100; // in ms
    /**
     * Only read after startSampling has set it, because the timed path runs only while mSampling
     * is true.
     */
    private long mSampleTime = Long.MIN_VALUE;
    private long mSampleCount;

    /**
     * Latest raw reading in sensor units; the listener overwrites it in place, so snapshots copy
     * it.
     */
    private Vector3D mSensorValue = new Vector3D();
    private ConcurrentLinkedQueue<Vector3D> mSampleBuffer;
    private SensorManager mSensorManager;
    private Sensor mSensor;

    public static OnboardAccelerometer sInstance;

    public OnboardAccelerometer() {
        mSampling = false;
        mSampleBuffer = new ConcurrentLinkedQueue<Vector3D>();
    }

    public static OnboardAccelerometer getInstance() {
        if (sInstance == null) {
            sInstance = new OnboardAccelerometer();
        }

        return sInstance;
    }

    /**
     * With no accelerometer nothing is registered, mSensor stays null and IsConnected reports
     * false.
     */
    public void attach(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (null != mSensor)
            mSensorManager.registerListener(sensorListener, mSensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void detach() {
        if (null != mSensor)
            mSensorManager.unregisterListener(sensorListener);

        mSensor = null;
        mSensorManager = null;
    }

    public boolean IsConnected() {
        return mSensor != null;
    }

    /**
     * Setting the clock to now means the first catch-up adds samples only for periods that end
     * after this call. The period is in ms and must be positive for the catch-up loop to advance.
     */
    public boolean startSampling(int period) {
        mSamplePeriod = period;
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

    /**
     * Values are scaled by 1000, so 9.81 gives 9810. A buffer shorter than 16 bytes stops the
     * writes early, and the return value is the bytes written so far.
     */
    public int sampleOneMeasurement(byte[] buffer) {
        ByteBuffer buf = ByteBuffer.wrap(buffer);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        try {
           	buf.putInt(Math.round(mSensorValue.x * 1000));
            buf.putInt(Math.round(mSensorValue.y * 1000));
            buf.putInt(Math.round(mSensorValue.z * 1000));
        	buf.putInt(0);	// time tic is 0 for instant sample 
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return buf.position();
    }

    public int readSampleData(byte[] buffer) {
        // handle "instant" reads when sampling is not running
        if (!mSampling) {
            return sampleOneMeasurement(buffer);
        }

        try {
            // Catching up first makes the queue include every period that has ended up to this
            // moment.
            updateSampleBuffer();
        } catch (SampleBufferOverflowException e) {
            // After an overflow the queue is empty and sampling is off, so this call returns 0 and
            // later calls return instant samples.
            Log.w(TAG, "sample buffer is full", e);
        }

        ByteBuffer buf = ByteBuffer.wrap(buffer);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // A record is written while at least 16 bytes remain. A 32-byte buffer takes two
        // records.
        while (buf.remaining() >= DEFAULT_SAMPLE_SIZE) {
            try {
                if (mSampleBuffer.size() != 0) {
                    Vector3D data = mSampleBuffer.poll();
                    if (data != null) {
                        // Keeps the count equal to the queue length, which the overflow check
                        // depends on.
                        mSampleCount--;
                        buf.putInt(Math.round(data.x * 1000));
                        buf.putInt(Math.round(data.y * 1000));
                        buf.putInt(Math.round(data.z * 1000));
                    	buf.putInt(0);	// time tic is 0 until array of vectors has actual time in it
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error", e);
                break;
            }
        }

        return buf.position();
    }

    private void updateSampleBuffer() throws SampleBufferOverflowException {
        long now = SystemClock.elapsedRealtime();
        // Adds one sample per elapsed period, each holding the value current now. Example: period
        // 100, mSampleTime 1000, now 1250 adds samples at 1100, 1200 and 1300, and the clock ends
        // at 1300.
        while (mSampleTime < now) {
            mSampleTime += mSamplePeriod;

            // store a snapshot so later sensor updates don't alter buffered samples
            Vector3D sample = new Vector3D();
            sample.x = mSensorValue.x;
            sample.y = mSensorValue.y;
            sample.z = mSensorValue.z;
            mSampleBuffer.offer(sample);
            mSampleCount++;
            // The check is strictly greater, so the 4097th queued sample triggers the overflow.
            if (mSampleCount > MAX_SAMPLE_BUFFER_SIZE) {
                // set sampling state to stop sampling
                mSampling = false;

                // clearing buffer
                mSampleBuffer.clear();
                // Moving the clock to now stops the loop and means no backlog is replayed after a
                // restart.
                mSampleTime = now;
                mSampleCount = 0;

                throw new SampleBufferOverflowException();
            }
        }
    }

    /**
     * Runs on each accelerometer update; it stores the reading and, while sampling, grows the
     * queue between reads.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            System.out.println("Accelerometer accuracy changed: "+accuracy);
        }

        @Override
        public void onSensorChanged (SensorEvent event) {
            // save latest sensor value
            mSensorValue.x = event.values[0];
            mSensorValue.y = event.values[1];
            mSensorValue.z = event.values[2];

            // Samples therefore build up even when nothing reads, which is how the queue can reach
            // its limit.
            if (mSampling) {
                try {
                    updateSampleBuffer();
                } catch (SampleBufferOverflowException e) {
                    // set sampling state to stop sampling
                    mSampling = false;

                    // clearing buffer
                    mSampleBuffer.clear();
                    // The overflow is only logged here, so the callback returns normally with
                    // sampling stopped.
                    mSampleTime = SystemClock.elapsedRealtime();
                    mSampleCount = 0;

                    Log.w(TAG, "sample buffer overflow", e);
                }
            }
        }
    };

}
