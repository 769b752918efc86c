/*
 * The start: the host's part of launching the app under Robolectric, which stands in for Android
 * here. It does what Android does at launch (the manifest's providers created, MainActivity
 * created, started and resumed, the main looper and WorkManager's work run until the main fragment
 * shows), prints the log as it goes, the stand-in engine's lines among it, then what shows: the
 * views and the WebView's URL. Not part of the test run; README.md gives its command.
 */
package com.dalmevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MainActivity activity = AppLauncher.launch().get();
        ShadowLog.stream = null;

        System.out.println("---- What shows ----");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? " id/" + view.getResources().getResourceEntryName(view.getId()) : "";
        String detail = "";
        if (view instanceof WebView)
            detail = " url=" + shadowOf((WebView) view).getLastLoadedUrl();
        else if (view instanceof TextView)
            detail = " text=\"" + ((TextView) view).getText() + "\"";
        System.out.println(indent + view.getClass().getSimpleName() + id + " alpha=" + view.getAlpha() + detail);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
