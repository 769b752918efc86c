/*
 * Runs started intents one at a time on a single background HandlerThread and folds together
 * intents that share a key from getIntentKey. onStart records each key in mIntentsByKey and queues
 * a message. ServiceHandler calls onHandleIntent, removes the key, then calls stopSelf with that
 * message's startId. A duplicate key is not queued again; onDuplicateIntent decides whether the
 * stored intent is replaced.
 */
package com.dalmevik.utils.android;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

public abstract class IntentService extends Service {
    /**
     * onDuplicateIntent returns one of these. Any value other than REPLACE_DUPLICATE keeps the
     * stored intent.
     */
    public final static int KEEP_DUPLICATE = 0;
    public final static int REPLACE_DUPLICATE = 1;
    private String mName;
    private boolean mRedelivery;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private HashMap<String, Intent> mIntentsByKey;

    public IntentService(String name) {
        super();
        mName = name;
    }

    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // onStart depends on this map, which works because the Service lifecycle calls onCreate
        // first.
        mIntentsByKey = new HashMap<String, Intent>();
    }

    // Synchronized, as is getIntent, with the handler thread's removal of a handled key.
    public synchronized void onStart(Intent intent, int startId) {
        String key = getIntentKey(intent);
        if (mIntentsByKey.containsKey(key)) {
            // The message already queued keeps the first intent, so replacing only changes what
            // getIntent returns for this key. Since a key stays in the map until its intent is
            // handled, a duplicate that arrives during handling is also folded in.
            if (REPLACE_DUPLICATE == onDuplicateIntent(intent, mIntentsByKey.get(key))) {
                mIntentsByKey.put(key, intent);
            }
            // A message without an intent stops the service with this later startId, in turn.
            mServiceHandler.sendMessage(mServiceHandler.obtainMessage(0, startId, 0));
        }
        else {
            mIntentsByKey.put(key, intent);
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_REDELIVER_INTENT asks the system to deliver an unfinished intent again after the
        // process is killed; START_NOT_STICKY does not.
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    public void onDestroy() {
        mServiceLooper.quit();
    }

    protected synchronized Intent getIntent(String key) {
        return mIntentsByKey.get(key);
    }

    protected abstract int onDuplicateIntent(Intent newIntent, Intent oldIntent);
    
    protected abstract String getIntentKey(Intent intent);
    
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            if (intent == null) {
                // stopSelf(startId) stops the service only when startId is the latest one
                // received, so the service ends after the last queued message.
                stopSelf(msg.arg1);
                return;
            }
            onHandleIntent(intent);
            String key = getIntentKey(intent);
            synchronized (IntentService.this) {
                mIntentsByKey.remove(key);
            }
            stopSelf(msg.arg1);
        }
    }
}
