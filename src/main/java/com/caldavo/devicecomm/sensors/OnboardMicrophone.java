/*
 * Captures microphone audio through a lazily created RecordingThread and turns each block of
 * 16-bit samples given to its listener into either sound levels in decibels or scaled waveform
 * frames. When AndroidVersionHelper.isApi23Available() holds, connect() first checks the
 * record-audio permission, and onRequestPermissionsResult() settles a pending request.
 * startSampling() picks the mode: a period of 0 selects frame mode, where frames of doubles fill a
 * bounded queue, and any other period queues one RMS level per elapsed period. readSampleData()
 * drains these into the caller's little-endian byte buffer as pairs of doubles, optionally
 * aligning frame output to a level crossing, and outside a sampling run it returns only the latest
 * level. The listener callback and the readers share mSamples, mLastSample, the timing field and
 * the two concurrent queues.
 */
package com.caldavo.devicecomm.sensors;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.util.Log;

import com.caldavo.devicecomm.android.AndroidPermissionsManager;
import com.caldavo.devicecomm.android.AndroidVersionHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OnboardMicrophone {

    private static final String TAG = OnboardMicrophone.class.getSimpleName();

    /**
     * Capacity of mSampleDataList in frame mode; at ten frames the oldest is recycled rather than
     * letting the queue grow.
     */
    private static final int LIST_SIZE = 10;
    /**
     * Reference intensity for the dB conversions: a level of L dB maps to INTENSITY_REFERENCE *
     * 10^(L/10), so 60 dB gives 1e-6 * 1e6 = 1.0.
     */
    private static final double INTENSITY_REFERENCE = 0.000001;

    /**
     * Created by the first connect or sampling call and kept afterwards; disconnect() does not
     * null it, so a later connect reuses the same thread.
     */
    private RecordingThread mRecordingThread = null;
    /**
     * Latest block from the listener, replaced on each callback and read by the calculate methods.
     */
    private short[] mSamples;
    private AndroidPermissionsManager.PermissionRequestState mPermissionRequestState;

    // Sampling fields
    private int mSamplingPeriod = 100;
    private int mSampleSize = DEFAULT_SAMPLE_SIZE;
    /**
     * Most recent RMS level in dB, updated on every block while not sampling and on every queued
     * period while sampling; sampleOneMeasurement() returns it.
     */
    private double mLastSample;
    /**
     * Period-mode output: one dB value per elapsed sampling period, filled by the listener and
     * drained by readSampleData().
     */
    private Queue<Double> mSampleQueue = new ConcurrentLinkedQueue<>();
    /**
     * Frame-mode output: frames of samples scaled to [-1, 1), at most LIST_SIZE of them held.
     */
    private ConcurrentLinkedQueue<double[]> mSampleDataList = new ConcurrentLinkedQueue<>();

    /**
     * Uptime in milliseconds at which the next period-mode value is due; it advances by
     * mSamplingPeriod for each queued value.
     */
    private long mNextSampleTime = Long.MIN_VALUE;
    private boolean mSampling = false; // recording and sampling are different

    /**
     * Set by setTriggerMode(); in frame mode any value other than IMMEDIATE sends readSampleData()
     * through the crossing search against mTriggerValue, which is compared with scaled samples.
     */
    private OnboardMicrophone.TriggerSetting mTriggerMode;
    private double mTriggerValue;

    /**
     * Set lazily by getInstance(); the public constructor can still build separate instances that
     * do not share this state.
     */
    public static OnboardMicrophone sInstance;

    /**
     * Logs which candidate rates the platform accepts, then starts with no permission request
     * recorded.
     */
    public OnboardMicrophone() {
        logValidSampleRates();
        mPermissionRequestState = AndroidPermissionsManager.PermissionRequestState.NONE;
    }

    public static OnboardMicrophone getInstance() {
        if (sInstance == null) sInstance = new OnboardMicrophone();
        return sInstance;
    }

    /**
     * Resets the next sample time and creates the recording thread once.
     */
    private void createRecordingThreadIfNotExists() {

        // initialize the time we need to sample in hardware sampling
        mNextSampleTime = SystemClock.uptimeMillis();

        // created only once
        if (mRecordingThread == null) {
            Log.d(TAG, "createRecordingThreadIfNotExists()");
            // The listener routes every delivered block into processNewSamples(), so all level and
            // frame computation happens in this callback.
            mRecordingThread = new RecordingThread(new AudioDataReceivedListener() {

                @Override
                public void onAudioDataReceived(short[] data) {
                    processNewSamples(data); // be careful about updating mSampleDataList here too, thread safety
                }
            });
        }
    }

    /**
     * Called from AudioDataReceivedListener.
     */
    private void processNewSamples(short[] data) {

        // Kept in a field because the calculate methods read mSamples instead of taking a
        // parameter.
        mSamples = data;

        // Frames are kept only while sampling in frame mode; in every other case the level is
        // computed so mLastSample stays current for sampleOneMeasurement().
        if (mRecordingThread.getIsFrameMode() && mSampling) {
            calculateAndAddIntensity();
        } else { // immediate mode or not currently sampling - just calc loudness
            calculateAndAddSoundLevel();
        }
    }

    /**
     * Called from AudioDataReceivedListener.
     *
     * NOTE: adds data to mSampleQueue here and can dequeue from readSampleData()
     */
    private void calculateAndAddSoundLevel() {

        // An empty block is ignored, which also keeps the division below from dividing by zero.
        if (mSamples.length > 0) {

            int i = 0;
            double sumOfSquares = 0;
            for (i = 0; i < mSamples.length; i++) {
                // Two shorts are multiplied as ints; the largest square, 32768 * 32768 =
                // 1073741824, fits in an int, and the sum is held in a double.
                sumOfSquares += mSamples[i] * mSamples[i];
            }
            double rms = Math.sqrt(sumOfSquares / mSamples.length);
            // Decibels relative to an amplitude of one count: an rms of 1000 gives 20 * 3 = 60 dB.
            // Silence maps to 0 instead of negative infinity.
            double db = rms == 0 ? 0 : 20 * Math.log10(rms);

            long now = SystemClock.uptimeMillis();

            // if we're not currently sampling remember the instantaneous sound level and move on
            if (!mSampling) {
                Log.d(TAG, "Not currently sampling: update last sample to: " + db);
                mLastSample = db;
                return;
            }

            // queue the current level once for every sample period that has elapsed
            while (now >= mNextSampleTime) {

                // One block can cover several periods, so the same level is queued more than once:
                // with a 100 ms period, mNextSampleTime = T and now = T + 250, values are queued
                // for T, T+100 and T+200, and the next due time becomes T+300.
                mNextSampleTime += mSamplingPeriod;
                mSampleQueue.offer(db);
                mLastSample = db;
            }
        }
    }

    /**
     * Called from AudioDataReceivedListener.
     * Keeps a list of at most LIST_SIZE frames, reusing the oldest frame once the list is full.
     */
    private void calculateAndAddIntensity() {

        if (mSampleDataList == null) mSampleDataList = new ConcurrentLinkedQueue<>();

        double[] data;
        // Once LIST_SIZE frames are held, the oldest array is reused if its length is
        // mSamples.length, as convertToFloatingPoints() fills it whole.
        if (mSampleDataList.size() == LIST_SIZE) {
            // Once the queue is full, the oldest frame is taken off it and its array reused, so
            // the queue stays at LIST_SIZE.
            data = mSampleDataList.poll();
        } else { //size is not ready yet
            data = new double[mSamples.length];
        }
        if (data == null || data.length != mSamples.length) { // cleared meanwhile, or the frame size changed
            data = new double[mSamples.length];
        }

        convertToFloatingPoints(mSamples, data);
        mSampleDataList.offer(data);
    }

    void convertToFloatingPoints(short[] inData, double[] outData) {
        for (int i = 0; i < inData.length; i++) {
            // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997, so frames lie in
            // [-1, 1).
            outData[i] = inData[i] / 32768.0;
        }
    }

    /**
     * Settles the PENDING state set by connect(); while the state is PENDING or DENIED,
     * canConnect() returns false on API 23 and later.
     */
    public void onRequestPermissionsResult(boolean isAllowed) {

        if (isAllowed) {
            mPermissionRequestState = AndroidPermissionsManager.PermissionRequestState.ALLOWED;
        } else {
            mPermissionRequestState = AndroidPermissionsManager.PermissionRequestState.DENIED;
        }
    }

    // only allow one connection at a time
    public boolean canConnect() {
        Log.i(TAG, "canConnect " + isConnected());
        if (isConnected()) return false;
        // && binds tighter than ||, so below API 23 the result is true; otherwise it is true
        // unless the state is PENDING or DENIED, and both NONE and ALLOWED allow a connect
        // attempt.
        boolean result = !AndroidVersionHelper.isApi23Available() || mPermissionRequestState != AndroidPermissionsManager.PermissionRequestState.PENDING && mPermissionRequestState != AndroidPermissionsManager.PermissionRequestState.DENIED;
        Log.i(TAG, "canConnect result is " + result);
        return result;
    }

    /**
     * Returns false without touching the thread when permission is denied or not yet granted;
     * otherwise it creates the thread if needed and returns what RecordingThread.connect()
     * reports.
     */
    public boolean connect() {

        Log.v(TAG, "START: connect()");
        if (AndroidVersionHelper.isApi23Available()) {

            // permissions have been explicitly denied
            if (mPermissionRequestState == AndroidPermissionsManager.PermissionRequestState.DENIED) {
                Log.w(TAG, "RECORD_AUDIO permission has been denied!!!");
                return false;
            }

            boolean hasPermission = AndroidPermissionsManager.GetInstance().CheckPermitRecordAudio();
            if (!hasPermission) {

                // wait for permissions request result to be resolved by the callback
                Log.i(TAG, "permission request pending, exiting");
                // Marks the request as outstanding, so canConnect() refuses further attempts until
                // onRequestPermissionsResult() records the answer.
                mPermissionRequestState = AndroidPermissionsManager.PermissionRequestState.PENDING;
                return false;
            }
        }

        // we're connecting,  recreate the thread if it doesn't already exist.
        createRecordingThreadIfNotExists();

        if (mRecordingThread != null) {

            Log.i(TAG, "CONNECTING by calling RecordingThread.connect()!!! ");
            return mRecordingThread.connect();

        } else return false;
    }

    public boolean isConnected() {

        if (mRecordingThread != null) {
            return mRecordingThread.isConnected();
        } else return false;
    }

    /**
     * Leaves the thread object in place so a later connect() reuses it; the result is always true.
     */
    public boolean disconnect() {

        if (mRecordingThread != null) {
            mRecordingThread.disconnect();
        }

        return true;
    }

    /**
     * A period of 0 selects frame mode and keeps the previous mSamplingPeriod; any other value
     * selects period mode with that many milliseconds per value. Returns false only when not
     * connected and a connect is refused or fails.
     */
    public boolean startSampling(int samplePeriod) {

        Log.d(TAG, "startSampling... mSampleDataList: " + mSampleDataList.size() + ", mSamplingPeriod: " + mSamplingPeriod + ", samplePeriod: "+samplePeriod);

        if (!isConnected()) {
            if (canConnect()) {

                if (!connect()) {
                    Log.d(TAG, "startSampling: we're not connected: "+ isConnected() + ", "+canConnect());
                    return false;
                }
            } else return false;
        }

        // Restarts the timing and drops data from any earlier run before recording resumes, so the
        // first read sees only values from this run.
        mNextSampleTime = SystemClock.uptimeMillis();
        mSampleDataList.clear();
        mSampleQueue.clear();
        createRecordingThreadIfNotExists();
        if (samplePeriod != 0) {
            mSamplingPeriod = samplePeriod;
        }
        // Frame mode is set before recording starts because processNewSamples() checks it on every
        // block.
        mRecordingThread.setIsFrameMode(samplePeriod == 0);
        mRecordingThread.startRecording(false);
        // Set last: until it is true, callbacks only update mLastSample.
        mSampling = true;

        return true;
    }

    /**
     * Clears both queues and stops recording but keeps the connection; later reads fall back to
     * sampleOneMeasurement().
     */
    public boolean stopSampling() {
        Log.d(TAG, "stopSampling()...");

        mSampleQueue.clear();
        mSampleDataList.clear();
        if (mRecordingThread != null) {
            mRecordingThread.stopRecording();
        }

        mSampling = false;

        return true;
    }

    /**
     * Reads a single value: the last computed sound level.
     */
    public int sampleOneMeasurement(byte[] buffer) {

        if (!isConnected()) return 0;

        createRecordingThreadIfNotExists();

        // makes sure we're currently recording
        mRecordingThread.startRecording(false);

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The value is boxed from a primitive and so is never null; two doubles are written, the
        // linear intensity derived from the dB level and then the level itself, 16 bytes in all.
        Double lastSample = mLastSample;
        if (lastSample != null) {
            // linear and log values
            byteBuffer.putDouble(INTENSITY_REFERENCE * Math.pow(10, lastSample / 10));
            byteBuffer.putDouble(lastSample);
        }

        // position() is the number of bytes written, which is what every read method returns.
        return byteBuffer.position();
    }

    public int readSampleData(byte[] buffer) {

        if (!isConnected()) return 0;

        // Outside a sampling run, a read returns only the latest level.
        if (!mSampling) return sampleOneMeasurement(buffer);

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // An empty queue for the current mode gives a zero-byte result instead of waiting for
        // data.
        if (mRecordingThread.getIsFrameMode() && mSampleDataList.size() == 0) {
            Log.d(TAG, "readSampleData(): in frame mode but mSampleDataList is empty");

        } else if (!mRecordingThread.getIsFrameMode() && mSampleQueue.size() == 0) {
            Log.d(TAG, "readSampleData() in recording mode but mSampleQueue is empty");

        } else if (!mRecordingThread.getIsFrameMode()) {

            while (true) {
                // Stops before a pair would not fit, so only whole 16-byte records are written and
                // unread values stay queued for the next call.
                if (byteBuffer.remaining() < DEFAULT_SAMPLE_SIZE) {
                    break;
                }
                Double value = mSampleQueue.poll();
                if (value == null) {
                    Log.d(TAG, "VALUE WAS NULL....");
                    break;
                }

                byteBuffer.putDouble(INTENSITY_REFERENCE * Math.pow(10, value / 10));
                byteBuffer.putDouble(value);
            }

        } else if (mTriggerMode != TriggerSetting.IMMEDIATE) {

            boolean found = false;
            int framesScanned = 0;
            int i =0;
            int triggerIndex = 0;
            double[] data = null;

            // At least two frames must be queued so that, once a crossing is found in the polled
            // frame, a following frame is left to complete the window; frames scanned without a
            // crossing are discarded.
            while (!found && mSampleDataList.size()>1) {

                framesScanned++;

                data = mSampleDataList.poll();
                for (i=0; i< (data.length-1);i++) {

                    double sample = data[i];
                    double next = data[i+1];
                    if (mTriggerMode == TriggerSetting.NEGATIVE) {
                        // NEGATIVE fires where the signal falls from above the level to at or
                        // below it; POSITIVE fires where it rises from below to at or above it.
                        if (next <= mTriggerValue && sample > mTriggerValue) {
                            found = true;
                        }
                    }
                    else if (mTriggerMode == TriggerSetting.POSITIVE) {
                        if (next >= mTriggerValue && sample < mTriggerValue) {
                            found = true;
                        }
                    }

                    if (found) {
                        // The output window starts at the first sample after the crossing.
                        triggerIndex = i+1;
                        if (framesScanned>2) {
                            Log.d(TAG, "trigger: found trigger i: " + i+", sample: "+sample+", next: "+next + ", mTriggerValue: "+mTriggerValue);
                        }
                        break;
                    }
                }
            }

            if (found) {

                // Emits the rest of the trigger frame, then up to triggerIndex samples from the
                // next frame, so with equal frame lengths the result spans one frame. For example,
                // with a length of 4 and triggerIndex 2 the output is data[2] and data[3], then
                // next[0] and next[1]: four pairs, 64 bytes.
                for (i = triggerIndex; i < data.length; i++) {
                    double value = data[i];
                    // Each sample is paired with its level in dB against INTENSITY_REFERENCE,
                    // using its magnitude: 0.5 gives 10 * log10(500000), about 57 dB, and zero
                    // maps to 0.
                    double log = (value != 0) ? 10 * Math.log10(Math.abs(value) / INTENSITY_REFERENCE) : 0;
                    byteBuffer.putDouble(value);
                    byteBuffer.putDouble(log);
                }

                if (!mSampleDataList.isEmpty()) {
                    // This frame is consumed as well, so the next read starts with a later frame.
                    data = mSampleDataList.poll();

                    for (i = 0; i < data.length; i++) {
                        if (i>=triggerIndex) break;

                        double value = data[i];
                        double log = (value != 0) ? 10 * Math.log10(Math.abs(value) / INTENSITY_REFERENCE) : 0;
                        byteBuffer.putDouble(value);
                        byteBuffer.putDouble(log);
                    }
                }
                else {
                    Log.d(TAG, "!!!!! mSampleDataList is empty!!!!! ");
                }
            }

            if (framesScanned>3)
                Log.d(TAG, "Found a trigger after: "+framesScanned+", mSampleDataList: "+mSampleDataList.size());

        } else {
            /// IMMEDIATE == trigger at point 0

            double[] data = mSampleDataList.poll();

            int i;
            // IMMEDIATE returns the oldest whole frame from index 0, with no search.
            for (i = 0; i < data.length; i++) {
                double value = data[i];
                double log = (value != 0) ? 10 * Math.log10(Math.abs(value) / INTENSITY_REFERENCE) : 0;
                byteBuffer.putDouble(value);
                byteBuffer.putDouble(log);
            }
        }

        return byteBuffer.position();
    }

    public void setFrameSize(double timePeriod, double samplePeriod) {

        Log.d(TAG, "setFrameSize(): " + timePeriod);
        // Periods are in seconds and the rate is truncated toward zero: a samplePeriod of 0.0001
        // gives 10000 Hz, and a timePeriod of 0.05 then gives 500 samples per frame.
        int sampleRate = (int) (1 / samplePeriod);
        int frameSize = (int) (timePeriod * sampleRate);

        // The thread is reconnected so the new size and rate take effect; with no thread yet, the
        // call has no effect.
        if (mRecordingThread != null) {
            mRecordingThread.disconnect();
            mRecordingThread.setFrameSize(frameSize);
            mRecordingThread.setSampleRate(sampleRate);
            mRecordingThread.connect();
        }
    }

    /**
     * Sets the sample rate from the sample period, reconnecting the recording thread
     * if the rate is supported.
     */
    public void setSamplePeriod(double samplePeriod) {

        int sampleRate = (int) (1 / samplePeriod);
        Log.d(TAG, "setSamplePeriod(): " + sampleRate);

        // Rates the platform cannot record in mono 16-bit are rejected before the running
        // connection is disturbed.
        if (! IsValidSampleRate(sampleRate)) {
            Log.e(TAG, "Invalid sample rate selected: "+sampleRate);
            return;
        }

        if (mRecordingThread != null) {

            mRecordingThread.disconnect();
            mRecordingThread.setSampleRate(sampleRate);
            mRecordingThread.connect();
        }
    }

    /**
     * triggerMode is an ordinal of TriggerSetting; value is compared with samples scaled to [-1,
     * 1).
     */
    public void setTriggerMode(int triggerMode,double value) {
        Log.d(TAG, "setTriggerMode: " + triggerMode+", value: "+value);

        mTriggerMode = TriggerSetting.fromInt(triggerMode);
        mTriggerValue = value;
    }

    /**
     * Bytes per period-mode record, used as the minimum room needed to write another pair.
     */
    private static final int DEFAULT_SAMPLE_SIZE = 16; // two 8-byte doubles

    public enum TriggerSetting {
        NONE,
        IMMEDIATE,
        POSITIVE,
        NEGATIVE;

        private static TriggerSetting[] values = null;
        /**
         * Maps 0 to NONE, 1 to IMMEDIATE, 2 to POSITIVE and 3 to NEGATIVE, and other values throw
         * ArrayIndexOutOfBoundsException. The array is cached because values() returns a new copy
         * on each call.
         */
        public static TriggerSetting fromInt(int i) {
            if(TriggerSetting.values == null) {
                TriggerSetting.values = TriggerSetting.values();
            }
            return TriggerSetting.values[i];
        }
    }

    private void logValidSampleRates() {

        int[] candidateSampleRates = new int[] { 1000, 8000, 11025, 16000, 20000, 22050, 44100, 50000 };

        for (int i = 0; i < candidateSampleRates.length; i++) {
            // getMinBufferSize returns a negative error code for an unsupported rate and format,
            // which is why both this method and IsValidSampleRate test for size > 0.
            int size = AudioRecord.getMinBufferSize(candidateSampleRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            if (size > 0) {
                Log.d(TAG, "logValidSampleRates():     is Valid: " + candidateSampleRates[i] + ", bufferSize: " + size);
            }
            else {
                Log.d(TAG, "logValidSampleRates(): is Not Valid: " + candidateSampleRates[i] + ", bufferSize: " + size);
            }
        }
    }

    private boolean IsValidSampleRate(int sampleRate)
    {
        int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (size > 0) {
            Log.d(TAG, "supported: " + sampleRate + ", bufferSize: " + size);
            return true;
        }
        else {
            Log.d(TAG, "NOT supported: " + sampleRate + ", bufferSize: " + size);
            return false;
        }
    }
}
