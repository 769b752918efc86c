/*
 * Drives the page bridge view model of a launched activity. A message sent through it must come
 * back to the WebView as a nativeBridge.receive call and reach the engine as onSendMessage. Device
 * checks must follow the Build brand, product and model set through ShadowBuild, plus a package
 * manager system feature. It also checks that the LXi prompt is offered once, that storage info
 * parses as a JSON array, that the keyboard calls toggle the soft input, and how the build number
 * is parsed from Build.DISPLAY.
 */
package com.dalmevik.caldavo.Spark.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.lifecycle.ViewModelProvider;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;
import com.dalmevik.caldavo.Spark.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainViewModelTest {

    @Test
    public void pageBridgeAnswersAndRoundTripsThroughTheEngine() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        MainViewModel bridge = new ViewModelProvider(activity).get(MainViewModel.class);
        WebView webView = activity.findViewById(R.id.WebView);

        bridge.sendMessage("{\"ping\":1}");
        // Polls until the WebView's last evaluated script is the echoed message, with 60000 as the
        // runUntil limit, because the round trip is not complete when sendMessage returns.
        AppLauncher.runUntil(() -> "nativeBridge.receive({\"ping\":1});".equals(shadowOf(webView).getLastEvaluatedJavascript()), 60000);
        assertTrue(AppLauncher.engineReceived("onSendMessage({\"ping\":1})"));
        assertEquals("nativeBridge.receive({\"ping\":1});", shadowOf(webView).getLastEvaluatedJavascript());

        // With Robolectric's default build values none of the device checks hold; the setters
        // below change the static Build fields the bridge reads.
        assertFalse(bridge.isSparkElement() || bridge.isSparkLXi() || bridge.SupportsEmail() || bridge.isOnChromebook());
        ShadowBuild.setBrand("CALDAVO_Scientific");
        ShadowBuild.setProduct("Any203_CALDAVO");
        ShadowBuild.setModel("tab08_rk66_pas");
        assertTrue(bridge.isSparkElement() && bridge.isSparkLXi2() && bridge.SupportsEmail());
        // Only the model changes, so the brand and product set above still apply; the model with
        // the extra suffix reads as an LXAir.
        ShadowBuild.setModel("tab08_rk66_pas_l");
        assertTrue(bridge.isSparkLXAir() && bridge.SupportsEmail());
        shadowOf(activity.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        assertTrue(bridge.isOnChromebook());

        // The first call answers true and the second false, so calling it changes the prompt
        // state.
        assertTrue(bridge.ShouldPromptForLXiInterface());
        assertFalse(bridge.ShouldPromptForLXiInterface());
        // Only checks that the result parses as a JSON array; a parse failure throws and fails the
        // test.
        new JSONArray(bridge.getStorageInfo());

        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        bridge.keyboardShow();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        bridge.keyboardHide();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void buildNumberIsTheDigitsAfterTheFirstPeriod() {
        MainViewModel bridge = new ViewModelProvider(AppLauncher.launch().get()).get(MainViewModel.class);

        // Build.DISPLAY is final, so it is set by reflection. "ABC.1234 user" gives 1234, the
        // digits after the first period, while a value with no period, or with a non-digit among
        // those digits as in "12x4", gives 0.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "ABC.1234 user");
        assertEquals(1234, bridge.getSparkElementBuildNumber());
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "20230615 release-keys");
        assertEquals(0, bridge.getSparkElementBuildNumber());
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "ABC.12x4 user");
        assertEquals(0, bridge.getSparkElementBuildNumber());
    }
}
