package com.dalmevik.utils.android;

import android.net.Uri;

/**
 * The error payload ContentLoaderService sends with MessageConstants.MSG_ERROR: which content
 * failed to copy, and why.
 */
public class ContentLoaderServiceException extends Exception {

    private final Uri mUri;
    private final String mDisplayName;

    public ContentLoaderServiceException(Uri uri, String displayName, Exception cause) {
        super("Unable to copy " + displayName + " (" + uri + ")", cause);
        mUri = uri;
        mDisplayName = displayName;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
