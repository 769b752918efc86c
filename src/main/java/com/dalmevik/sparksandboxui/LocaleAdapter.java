/*
 * Lazily created single instance that reports the default locale of the JVM as a lowercase string.
 */
package com.dalmevik.sparksandboxui;

import android.util.Log;

import java.util.Locale;

public class LocaleAdapter {

    private static final String TAG = LocaleAdapter.class.getSimpleName();

	private static LocaleAdapter sharedInstance = null;
	
	private LocaleAdapter() {
	}
	
	public static LocaleAdapter getInstance() {
        Log.i("JAVA FileAdapter", "getting instance");
		if (sharedInstance == null) {
            Log.i("JAVA LocaleAdapter", "CREATING instance");
			sharedInstance = new LocaleAdapter();
		}
		return sharedInstance;
	}
	
	public String getLanguage() {
        Log.v(TAG, "getLanguage " + Locale.getDefault().toString());
		// Locale.toString joins language and country with an underscore, so en_US becomes "en_us".
		return Locale.getDefault().toString().toLowerCase();
	}
	
}
