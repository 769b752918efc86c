/*
 * Copies data between a content URI and a local file on a worker service, reporting back through a
 * Messenger carried in the request intent. onHandleIntent routes on the request id extra to one of
 * two copy methods. Each queries the URI for size, display name and MIME type, opens both streams
 * and hands them to performTransfer. Every outcome goes through sendMessage, which finds the
 * intent by its key. Two shared Properties tables, loaded lazily from raw resources, map between
 * extensions and MIME types for naming new files.
 */
package com.dalmevik.utils.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.caldavo.gui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class ContentLoaderService extends IntentService {

    private static final String TAG = "ContentLoaderService";
    /**
     * The caller's Messenger; without it sendMessage has nowhere to send, so every reply for that
     * request is dropped.
     */
    public static final String EXTRA_MESSENGER = "MESSENGER";
    public static final String EXTRA_REQUEST_ID = "REQUEST_ID";

    public static final String EXTRA_SOURCE = "EXTRA_SOURCE";
    public static final String EXTRA_DESTINATION = "DESTINATION";
    public static final String EXTRA_DESTINATION_PATH = "DESTINATION_PATH";
    public static final String EXTRA_ERROR = "ERROR";
    /**
     * Request ids, read from EXTRA_REQUEST_ID and echoed back as Message.what; ids 6 and 8 take
     * the same copy path.
     */
    public static final int COPY_CONTENT_URI_TO_FILE = 6;
    public static final int COPY_FILE_TO_CONTENT_URI = 7;
    public static final int COPY_MEDIA_URI_TO_FILE = 8;

    private String getMimeType(String ext) {
        // The table is loaded on the first lookup only; if loading fails it stays empty, this call
        // returns null, and the next call tries again.
        if(sExt2Mime.isEmpty()) {
            try {
                InputStream is = getResources().openRawResource(R.raw.ext2mime);
                try {
                    sExt2Mime.load(is);
                }
                finally {
                    is.close();
                }
            }
            catch(java.io.IOException ioe) {
                Log.e(TAG, "Error loading MIME types", ioe);
            }
        }

        return sExt2Mime.getProperty(ext);
    }

    private String getExtension(String mime) {
        if(sMime2Ext.isEmpty()) {
            try {
                InputStream is = getResources().openRawResource(R.raw.mime2ext);
                try {
                    sMime2Ext.load(is);
                }
                finally {
                    is.close();
                }
            }
            catch(java.io.IOException ioe) {
                Log.e(TAG, "Error loading extensions", ioe);
            }
        }

        // An unknown MIME type gives null here, which the caller concatenates into the name, e.g.
        // "Media-%d.null".
        return sMime2Ext.getProperty(mime);
    }

    /**
     * Static, so both tables are shared by every instance and kept between requests once loaded.
     */
    private static Properties sExt2Mime = new Properties();
    private static Properties sMime2Ext = new Properties();
    public ContentLoaderService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    protected String getIntentKey(Intent intent) {
        // The key depends only on the data URI, so two requests for the same URI share a key even
        // with different ids or destinations.
        StringBuffer key = new StringBuffer();
        key.append("Load Content ");
        key.append(intent.getDataString());
        return key.toString();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives 0, which matches no case, so the intent is ignored without any
        // reply.
        int req_id = intent.getIntExtra(EXTRA_REQUEST_ID, 0);
        switch (req_id) {
            case COPY_CONTENT_URI_TO_FILE:
            case COPY_MEDIA_URI_TO_FILE:
                copyContentUriToFile(getIntentKey(intent), req_id, intent.getData(), intent.getStringExtra(EXTRA_DESTINATION), intent.getStringExtra(EXTRA_DESTINATION_PATH));
                break;
            case COPY_FILE_TO_CONTENT_URI:
                copyFileToContentUri(getIntentKey(intent), req_id, intent.getData(), intent.getStringExtra(EXTRA_SOURCE));
                break;
            default:
                break;
        }
    }

    @Override
    protected int onDuplicateIntent(Intent newIntent, Intent oldIntent) {
        // Id and key come from the old intent, so the duplicate notice reaches the caller of the
        // earlier request, with the key also sent as payload.
        int req_id = oldIntent.getIntExtra(EXTRA_REQUEST_ID, 0);
        String key = getIntentKey(oldIntent);
        // 5: duplicate request
        sendMessage(key, req_id, MessageConstants.MSG_DUPLICATE, 0, key);
        return REPLACE_DUPLICATE;
    }

    private void copyContentUriToFile(String key, int req_id, Uri uri, String destination, String path) {

        // With no URI nothing is queried; the caller gets an error and the method returns at once.
        if (uri == null) {
            Log.d(TAG, "Nothing to load");
            sendMessage(key, req_id, MessageConstants.MSG_ERROR, 0, new Exception("Nothing to load"));
            return;
        }
        InputStream is = null;
        FileOutputStream os = null;
        Cursor c = null;
        // Starts as the URI string so an error report still names something if the query fails
        // before the display name is read.
        String displayname = uri.toString();
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            c.moveToFirst();
            // Logs every column the provider returns, to show which of the names below it actually
            // offers.
            for (int i = 0; i < c.getColumnCount(); i++) {
                Log.i(TAG, String.format("%d: %s", i, c.getColumnName(i)));
            }
            int sizecol = c.getColumnIndex("_size");
            int dnamecol = c.getColumnIndex("_display_name");
            int typecol = c.getColumnIndex("mime_type");
            // If neither MIME column exists typecol stays -1, which selects the resolver lookup
            // below.
            if (typecol == -1) typecol =  c.getColumnIndex("mimetype");

            long size = c.getLong(sizecol);
            displayname = c.getString(dnamecol);
            File result = null;
            // Three destination forms: null makes a fresh numbered file in path or the external
            // cache dir; a trailing separator means a directory, with the file named after the
            // URI's last path segment; anything else is the exact target file.
            if (destination == null) {
                // Here "%d" is a format slot, not literal text. createTempFile fills it with 0, 1,
                // 2 and so on, giving names like "Media-0.jpg".
                // A provider with no MIME column, such as a FileProvider, is asked for the type.
                String fname = "Media-%d." + this.getExtension(typecol == -1 ? getContentResolver().getType(uri) : c.getString(typecol));
                String fpath;
                if(path != null) {
                    fpath = path;
                }
                else {
                    fpath = this.getExternalCacheDir().getPath();
                }

                result = createTempFile(fpath, fname);
            } else {
                if (destination.endsWith(File.separator)) {
                    File base = new File(destination);
                    result = new File(base, uri.getLastPathSegment());
                    // Canonical paths make a last segment that resolves outside base, such as one
                    // containing "..", fail this check.
                    if (!isInsideDirectory(base, result)) {
                        throw new Exception("Invalid file name: " + uri.getLastPathSegment());
                    }
                } else {
                    result = new File(destination);
                }
            }
            // Closed once the metadata is read; the finally block closes it again quietly.
            c.close();
            // Missing parent folders are created; only a false result from mkdirs aborts the copy.
            if (!result.getParentFile().exists()) {
                if (!result.getParentFile().mkdirs()) {
                    throw new Exception("Unable to create parent folder: " + result.getParentFile().getAbsolutePath());
                }
            }
            // notify transfer starting
            sendMessage(key, req_id, MessageConstants.MSG_SIZE, (int) size, displayname);

            is = getContentResolver().openInputStream(uri);

            // Opening the file this way truncates any existing content at that path.
            os = new FileOutputStream(result);
            performTransfer(key, req_id, displayname, is, os);



            // On success the payload is the absolute path of the written file.
            sendMessage(key, req_id, MessageConstants.MSG_COMPLETE, 0, result.getAbsolutePath());


        } catch (Exception e) {
            Log.e(TAG, e + " downloading " + uri.toString());
            e.printStackTrace();
            // The wrapped error carries whatever display name had been read before the failure.
            sendMessage(key, req_id, MessageConstants.MSG_ERROR, 0, new ContentLoaderServiceException(uri, displayname, e));

        } finally {
            IOUtils.closeQuietly(c);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }

    }

    /**
     * Reverse direction: reads the local file source and writes it to the URI. The size reported
     * is the URI's current "_size" from the query, not the source file's length.
     */
    private void copyFileToContentUri(String key, int req_id, Uri uri, String source) {
        if (uri == null) {
            Log.d(TAG, "Nothing to load");
            sendMessage(key, req_id, MessageConstants.MSG_ERROR, 0, new Exception("Nothing to load"));
            return;
        }
        InputStream is = null;
        OutputStream os = null;
        Cursor c = null;
        String displayname = "";
        try {
            c = getContentResolver().query(uri, null, null, null, null);
            c.moveToFirst();
            for (int i = 0; i < c.getColumnCount(); i++) {
                Log.i(TAG, String.format("%d: %s", i, c.getColumnName(i)));
            }
            int sizecol = c.getColumnIndex("_size");
            int dnamecol = c.getColumnIndex("_display_name");
            int typecol = c.getColumnIndex("mime_type");
            if (typecol == -1) typecol =  c.getColumnIndex("mimetype");

            long size = c.getLong(sizecol);
            String type = typecol == -1 ? getContentResolver().getType(uri) : c.getString(typecol);
            displayname = c.getString(dnamecol);
            c.close();
            File localsrc = new File(source);
            if (!localsrc.getParentFile().exists()) {
                if (!localsrc.getParentFile().mkdirs()) {
                    throw new Exception("Unable to create parent folder: " + localsrc.getParentFile().getAbsolutePath());
                }
            }
            is = new FileInputStream(localsrc);
            os = getContentResolver().openOutputStream(uri);
            // notify transfer starting
            sendMessage(key, req_id, MessageConstants.MSG_SIZE, (int) size, displayname);
            performTransfer(key, req_id, displayname, is, os);
            // The completion payload is the local source path, not the URI.
            sendMessage(key, req_id, MessageConstants.MSG_COMPLETE, 0, localsrc.getAbsolutePath());

        } catch (Exception e) {
            Log.e(TAG, e + " downloading " + uri.toString());
            e.printStackTrace();
            sendMessage(key, req_id, MessageConstants.MSG_ERROR, 0, new ContentLoaderServiceException(uri, displayname, e));

        } finally {
            IOUtils.closeQuietly(c);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }

    }

    private void performTransfer(String key, int req_id, String displayName, InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        long current = 0;
        // Starting 200 ms in the past means the first chunk reports once more than 0 ms have
        // passed. From a start at 1000, lastTime is 800: a chunk at 1001 gives 201 and reports,
        // one at 1150 gives 149 and is skipped, one at 1202 gives 201 and reports.
        long lastTime = SystemClock.uptimeMillis() - 200;
        // The loop stops only at -1 (end of stream); each progress message carries the running
        // byte total cast to int.
        for (len = is.read(buf); len >= 0; len = is.read(buf)) {
            current += len;
            os.write(buf, 0, len);
            long newTime = SystemClock.uptimeMillis();
            if (newTime - lastTime > 200) {
                // 2: progress update
                sendMessage(key, req_id, MessageConstants.MSG_PROGRESS, (int) current, displayName);
                lastTime = newTime;
            }
        }
    }

    /**
     * Adding a trailing separator keeps a sibling such as /data/foobar from matching base
     * /data/foo by prefix.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    private File createTempFile(String dirname, String format) throws IOException {

        File file = null;
        // Tries suffixes 0, 1, 2 and so on until a name is free; with Media-0.jpg and Media-1.jpg
        // present it picks Media-2.jpg.
        for (int i = 0; file == null || file.exists(); i++) {
            file = new File(dirname, String.format(format, i));
        }
        file.getParentFile().mkdirs();
        // Creates the empty file so the chosen name is taken before the copy starts.
        file.createNewFile();
        return file;
    }


    // Message codes: 1 started, 2 progress, 3 completed, 4 error, 5 duplicate
    private void sendMessage(String key, int id, int messageType, int arg, Object payload) {
        // If no intent is found for the key, or it holds no messenger, the message is silently
        // dropped.
        Intent intent = getIntent(key);
        if (intent != null) {
            Messenger messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
            if (messenger != null) {
                Message m = Message.obtain();
                // what holds the request id, arg1 the message code, arg2 the size or byte count,
                // and obj the payload.
                m.what = id;
                m.arg1 = messageType;
                m.arg2 = arg;
                m.obj = payload;
                try {
                    messenger.send(m);
                } catch (RemoteException e) {
                    // A send failure, such as the receiving side having gone away, is only logged
                    // and the copy goes on.
                    Log.w(TAG, "Error sending message", e);
                }
            }
        }
    }
}
