package com.caldavo.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Shares app files with other apps: each path becomes a content URI of the app's FileProvider,
 * sent in one ACTION_SEND (one file) or ACTION_SEND_MULTIPLE (several) intent through a chooser.
 */
public class ZAndroidShareHelper {

    private static final String AUTHORITY = "com.dalmevik.caldavo.Spark.sharing.provider";

    public void ShareFiles(Activity activity, String[] filePaths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : filePaths) {
            uris.add(FileProvider.getUriForFile(activity, AUTHORITY, new File(path)));
        }

        Intent send;
        if (uris.size() == 1) {
            send = new Intent(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        send.setType("*/*");
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
