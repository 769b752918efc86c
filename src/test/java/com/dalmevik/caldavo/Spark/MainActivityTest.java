package com.dalmevik.caldavo.Spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheMainFragmentWithItsPage() {
        MainActivity activity = AppLauncher.launch().get();

        assertTrue(activity.getExternalFilesDir("BundleResources").isDirectory());
        assertTrue(new File(activity.getExternalFilesDir(null), "BundleResources/Experiments/README.txt").isFile());
        WebView webView = AppLauncher.mainFragment(activity).getView().findViewById(R.id.WebView);
        assertNotNull(webView);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(AppLauncher.engineReceived("initializeJNIAdapter(" + activity.getExternalFilesDir("BundleResources").getAbsolutePath()));
    }
}
