/*
 * Reads the platform light sensor and serves illuminance as 8-byte little-endian doubles. It can
 * return the latest value alone or a timed stream of samples. attach registers a listener at the
 * fastest rate, which stores each reading in mSensorValue. While sampling, each event and each
 * readSampleData call run updateSampleBuffer, which copies the held value into a queue once per
 * elapsed sample period, and readSampleData drains that queue.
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

public class OnboardLightSensor {

    public static OnboardLightSensor sInstance;

    protected static final int MAX_SAMPLE_BUFFER_SIZE = 4096;

    private boolean mSampling;
    private int mSamplePeriod;
    private long mSampleTime;
    private long mSampleCount;
    private ConcurrentLinkedQueue<Illuminance> mSampleBuffer;

    /**
     * Latest lux reading; it starts at 0.0, so reads before any event, or with no light sensor,
     * give 0.
     */
    private Illuminance mSensorValue = new Illuminance();

    private SensorManager mSensorManager;
    private Sensor mSensor;

    private static final int DEFAULT_SAMPLE_SIZE = 8;

    private static final String TAG = OnboardLightSensor.class.getSimpleName();

    public static OnboardLightSensor getInstance(){
        if (sInstance == null){
            sInstance = new OnboardLightSensor();
        }
        return sInstance;
    }

    /**
     * With no light sensor, no listener is registered, IsConnected is false, and the held value
     * stays unchanged.
     */
    public void attach(Context context) {
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (mSensor != null)
            mSensorManager.registerListener(sensorListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Unregisters before dropping the references; sampling state and queued entries are left as
     * they are.
     */
    public void detach() {
        if (mSensor != null) {
            mSensorManager.unregisterListener(sensorListener);
        }
        mSensor = null;
        mSensorManager = null;
    }

    public boolean IsConnected() { return mSensor != null; }

    private class Illuminance {
        public double lux;

        public Illuminance() {
            lux = 0.0;
        }
    }

    private class SampleBufferOverflowException extends Exception {

    }

    public OnboardLightSensor() {

        mSampleTime = Long.MIN_VALUE;
        mSamplePeriod = 100; // 100 milliseconds by default

        mSampleBuffer = new ConcurrentLinkedQueue<Illuminance>();

        mSampling = false;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            System.out.println("Light Sensor accuracy changed: "+accuracy);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // For a light sensor the first value is the illuminance in lux.
            mSensorValue.lux = event.values[0];
            if (mSampling) {
                try {
                    updateSampleBuffer();
                }
                catch (SampleBufferOverflowException e) {
                    // updateSampleBuffer has already reset this state before throwing; this
                    // restarts the due time at the current time.
                    mSampling = false;
                    mSampleBuffer.clear();
                    mSampleTime = SystemClock.elapsedRealtime();
                    mSampleCount = 0L;
                }
            }
        }
    };

    /**
     * Does not check for a sensor; without one, the queue fills with the held value at each
     * period.
     */
    public boolean startSampling(int actualSamplePeriod_ms)
    {
        mSamplePeriod = actualSamplePeriod_ms;
        mSampleTime = SystemClock.elapsedRealtime();
        mSampleCount = 0;
        mSampleBuffer.clear();
        mSampling = true;
        return true;
    }

    /**
     * The queue is kept, but readSampleData then takes the single-measurement path, and
     * startSampling clears the queue.
     */
    public boolean stopSampling()
    {
        mSampling = false;
        return true;
    }

    /**
     * Returns 8, or 0 when the buffer is shorter than 8 bytes and putDouble throws.
     */
    public int sampleOneMeasurement(byte[] receivedDataBuffer){

        ByteBuffer byteBuffer = ByteBuffer.wrap(receivedDataBuffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        try{
            byteBuffer.putDouble(mSensorValue.lux);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return byteBuffer.position();
    }

    public int readSampleData(byte[] receivedDataBuffer) {

        if (mSampling == false) {
            return sampleOneMeasurement(receivedDataBuffer);
        }

        try {
            updateSampleBuffer();
        } catch (SampleBufferOverflowException e) {
            Log.w(TAG, "sample buffer is full", e);
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(receivedDataBuffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Only whole 8-byte records are written: a 20-byte buffer takes two and returns 16, and
        // the rest stays queued.
        while (byteBuffer.remaining() >= DEFAULT_SAMPLE_SIZE) {
            try {
                if (mSampleBuffer.size() != 0) {
                    Illuminance measurement = mSampleBuffer.poll();
                    if (measurement != null) {
                        mSampleCount--;
                        byteBuffer.putDouble(measurement.lux);
                    } else break;
                } else break;
            } catch (Exception ex) {
                Log.e(TAG, "Unexpected error", ex);
                break;
            }
        }
        return byteBuffer.position();
    }

    private void updateSampleBuffer() throws SampleBufferOverflowException
    {
        long now = SystemClock.elapsedRealtime();
        while (mSampleTime < now) {
            mSampleTime += mSamplePeriod;
            // Each entry is a new copy, so later events cannot change values already queued.
            Illuminance sample = new Illuminance();
            sample.lux = mSensorValue.lux;
            mSampleBuffer.offer(sample);
            mSampleCount++;
            if (mSampleCount > MAX_SAMPLE_BUFFER_SIZE) {
                mSampling = false;
                mSampleBuffer.clear();
                mSampleTime = now;
                mSampleCount = 0;

                throw new SampleBufferOverflowException();
            }
        }
    }
}
