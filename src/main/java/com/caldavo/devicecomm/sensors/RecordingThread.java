/*
 * Captures mono 16-bit PCM audio from the device microphone on a background thread and hands each
 * fixed-size frame of shorts to a listener. connect() must run first to build the AudioRecord.
 * startRecording() then starts a worker that loops in record() until mShouldContinue is cleared.
 * disconnect(), which stopRecording() also reaches, clears that flag, waits for the worker to
 * finish and then releases the recorder. Frame size and sample rate are read when connect() sizes
 * the buffer and when record() allocates its frame, so changes only take effect through a new
 * connect and start.
 */
package com.caldavo.devicecomm.sensors;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

class RecordingThread {

    private static String TAG = "ThreadOnboardMicrophone";
    private AudioDataReceivedListener mListener;
    private AudioRecord mAudioInput;
    private Thread mThread;
    private int mFrameSize;
    private boolean mConnected = false;
    private int mSampleRate;
    private boolean mIsFrameMode = false;
    /**
     * Volatile because the caller's thread writes it and the worker thread reads it on every loop
     * pass.
     */
    private volatile boolean mShouldContinue;
    private int DEFAULT_AUDIO_SAMPLE_RATE = 44100;


    public RecordingThread(AudioDataReceivedListener listener) {
        mListener = listener;
        mFrameSize = 256;
        mSampleRate = DEFAULT_AUDIO_SAMPLE_RATE;
    }

    public boolean isConnected() {
        return mConnected;
    }

    // Android microphone connect / disconnect ---------------------------------------------------
    /**
     * Start Microphone
     */
    @SuppressLint({"MissingPermission", "Recycle"})
    public boolean connect() {
        int buffersize = AudioRecord.getMinBufferSize(mSampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Fallback of mSampleRate * 2 bytes holds one second of 16-bit mono audio, e.g. 44100 Hz
        // gives 88200 bytes.
        if (buffersize == AudioRecord.ERROR || buffersize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "$$$$$$$$$$$$$$ error: expanding buffer size to: " + (mSampleRate * 2));
            buffersize = mSampleRate * 2;
        }

        // The buffer must hold at least one frame, and each short is 2 bytes, so a 256-short frame
        // needs at least 512 bytes.
        if (buffersize < mFrameSize * 2) {
            Log.v(TAG, "minBufferSize < mFrameSize: " + buffersize + ", " + mFrameSize);
            buffersize = mFrameSize * 2;
        }

        mAudioInput = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                mSampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffersize);
        Log.d(TAG, "RecordingThread connect() minBufferSize: " + buffersize + ", mFrameSize: " +
                mFrameSize + ", mIsFrameMode: " + mIsFrameMode);
        // On failure mConnected stays false and false is returned; the recorder object stays in
        // mAudioInput, so disconnect() still releases it.
        if (mAudioInput.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Audio Record can't initialize!");
            return false;
        } else {
            mConnected = true;
        }
        return true;
    }

    /**
     * Stop Microphone
     *
     */
    public void disconnect() {
        Log.v(TAG, "RecordingThread START disconnect()");
        // The flag is cleared before the join so the worker leaves its loop and calls stop()
        // before the recorder is released below.
        mShouldContinue = false;
        try {
            if (mThread != null) {
                mThread.join();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "RecordingThread exception in disconnect audio input", e);
        }
        synchronized (this) {
            if (mAudioInput != null) {
                mAudioInput.release();
                mAudioInput = null;
                mConnected = false;
            }
        }
        mThread = null;
        // Clearing frame mode means the next startRecording() falls back to 44100 Hz and 2048
        // shorts unless frame mode is set again.
        mIsFrameMode = false;
        Log.v(TAG, "RecordingThread END disconnect()");

    }

    /**
     * Start recording mode
     */
    public void startRecording(boolean sleepDuringAudioRead) {
        // Only one worker may run; a second call while one is running does nothing.
        if (mThread != null) {
            return;
        }
        Log.d(TAG, "Thread startRecording()");
        if (!mIsFrameMode) {
            mSampleRate = DEFAULT_AUDIO_SAMPLE_RATE;
            mFrameSize = 2048;
            Log.d(TAG, "startRecording(): we're in recording mode " +
                    mSampleRate + ", "+ mFrameSize);
        }
        mShouldContinue = true;
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    record(sleepDuringAudioRead);
                }
            });
            mThread.start();
        }

    }

    /**
     * Stop recording mode
     */
    public void stopRecording() {
        Log.d(TAG, "Thread stopRecording() mIsFrameMode: " + mIsFrameMode);
        // Without a worker, disconnect() is skipped, so a connected recorder stays open.
        if (mThread == null) {
            Log.d(TAG, "Thread stopRecording(): mThread is null");
            return;
        }
        disconnect();
    }

    public void setIsFrameMode(boolean isFrameMode) {
        mIsFrameMode = isFrameMode;
    }

    public boolean getIsFrameMode() {
        return mIsFrameMode;
    }

    public int getFrameSize() {
        return mFrameSize;
    }

    public void setFrameSize(int new_size) {

        Log.d(TAG, "setFrameSize(): new: " + new_size + ", stop and restart recording");
        mFrameSize = new_size;
        // A frame size of 0 turns frame mode off, and any other value turns it on.
        mIsFrameMode = (mFrameSize != 0);
        // leave it up to the caller to stop recording and restart it if needed
    }

    public void setSampleRate(int sample_rate) {
        Log.d (TAG, "setSampleRate(): new: " + sample_rate + ", stop and restart recording");
        mSampleRate = sample_rate;
    }

    /**
     * Read the mic data and pass each frame to the listener until recording is stopped
     * @param sleepForAWhile sleep for two seconds after each read
     */
    @SuppressLint("LongLogTag")
    public void record(boolean sleepForAWhile) {

        Log.v(TAG, "record() Start: mFrameSize: " + mFrameSize + ", sampleRate: " + mSampleRate + ", mIsFrameMode: " + mIsFrameMode);
        // One array is allocated per run and reused for every read, so the listener gets the same
        // array each time and its contents are overwritten by the next read.
        short[] audioData = new short[mFrameSize];
        mAudioInput.startRecording();
        Log.v(TAG, "Start recording");
        long shortsRead = 0;
        int numShorts = 0;
        while (mShouldContinue) {
            // The listener is handed the whole array even when numShorts is smaller than
            // mFrameSize.
            numShorts = mAudioInput.read(audioData, 0, mFrameSize);
            shortsRead += numShorts;

            for (int i = 0; i < numShorts; i++) {

            }

            mListener.onAudioDataReceived(audioData);

            // When requested, the worker pauses 2000 ms after each frame; an interrupt is only
            // logged, and the loop goes on.
            if (sleepForAWhile) {
                try {
                    Log.d(TAG, "Sleep for a while...");
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "RecordingThread exception in record() audio input", e);
                    e.printStackTrace();
                }
            }
        }
        // This runs on the worker before disconnect()'s join returns, so stop() always precedes
        // release().
        mAudioInput.stop();
        Log.v(TAG, String.format("Recording stopped because mShouldContinue is: " + mShouldContinue +". Samples read: %d", shortsRead));
    }
}
