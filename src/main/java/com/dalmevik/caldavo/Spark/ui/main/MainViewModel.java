package com.dalmevik.caldavo.Spark.ui.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.lifecycle.AndroidViewModel;

import com.dalmevik.sparksandboxui.FileAdapter;
import com.dalmevik.utils.android.StorageUtils;

import java.util.HashMap;

/**
 * Object exposed to page script as "javascriptBridge". Messages to and from native code pass
 * through the JNI methods at the bottom.
 */
public class MainViewModel extends AndroidViewModel {

    public final String TAG = "MainViewModel";

    /**
     * The only message code handleServiceMessage acts on. Any other code is ignored.
     */
    private final int REQUEST_JAVASCRIPT_CALLBACK = 2;

    private Handler mHandler = null;
    private WebView mWebView = null;

    private HashMap<String, String> externalSaveFileInfo = new HashMap<>();

    private int focusElementPositionY = 0;

    private int focusElementHeight = 0;

    // the current webview zoom level
    private float webViewZoomLevel = 1;

    private float androidWindowHeight = 0;

    /**
     * The constructor sets the 'Application' context before any activity context is created.
     *
     * @param application --A reference to the Android app object.
     */
    public MainViewModel(Application application) {
        super(application);


        createHandler();

        // The native adapter is initialized once per view model and released in onCleared.
        initializeJNIAdapter(FileAdapter.getInstance().getApplicationResourcesPath());
    }

    /**
     * Creates the main thread handler that forwards javascript callbacks to the webview.
     */
    private void createHandler() {
        if (mHandler != null)
            return;

        // Bound to the main looper so script evaluation always runs on the UI thread. WebView must
        // only be touched there, even when callback is invoked from another thread.
        mHandler = new Handler(Looper.getMainLooper(), message -> {
            handleServiceMessage(message);

            return true;
        });
    }

    /**
     * Method is called when the mainview model is destroyed, tells the native adapter to release its memory
     */
    @Override
    protected void onCleared() {
        releaseJNIAdapter();
    }

    /**
     * Calls the method evaluateJavascript on the WebView if WebView is not null.
     *
     * @param value -- the javascript to call in the webview
     */
    public void evaluateJavascript(String value) {
        if (mWebView == null)
            return;

        mWebView.evaluateJavascript(value, null);
    }

    /**
     * This function sets the webview that was created on the main activity tells the viewmodel what webview to use.
     * It also check for resizing of the webview when the keyboards become visible.
     *
     * @param webView -- The webview object.
     */
    public void SetWebView(WebView webView) {
        mWebView = webView;

        if (mWebView != null) {

            final View activityRootView = webView.getRootView();

            int screenLayout = getApplication().getApplicationContext().getResources().getConfiguration().screenLayout;

            // Large and xlarge screen layouts count as tablets and get a smaller margin below.
            final boolean isTablet = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                int lastDifference = 0;

                int expectedY = 0;

                @Override
                public void onGlobalLayout() {

                    Rect r = new Rect();
                    activityRootView.getWindowVisibleDisplayFrame(r);

                    // Window height reported by the page divided by the WebView's pixel height. It
                    // stays 0 until openKeyboard has been called.
                    float scale = androidWindowHeight / mWebView.getHeight();

                    // height of available screen
                    float visibleHeight = (r.bottom - r.top);
                    // difference between webview height and visible height. will be positive if the on screen keyboard is visible
                    float difference = mWebView.getHeight() - visibleHeight;

                    //value to add to difference if keyboard is visible. to ensure enough space for title and/or DONE button.
                    // this number is based off of the size of the top navigation bar.  both tablets and other devices have varying sizes     (percentage based)
                    int topBarMargin = (int) ((isTablet ? 50.0f : 60.0f) / scale);

                    float adjustedFocusY = focusElementPositionY / scale;
                    float adjustedElementHeight = focusElementHeight / scale;

                    // calculate the  amount the webview needs to move upward to get the currently focused element or input box fully visible on screen
                    int webviewMoveDifference = (int) ((adjustedFocusY + adjustedElementHeight) - visibleHeight + topBarMargin);

                    // detect to show alert and move webview
                    int newDifference = (int) (difference);
                    // Reacts only when the keyboard gap changes. A gap over 100 px is treated as
                    // the keyboard being shown.
                    if (newDifference != lastDifference) {
                        if (difference > 100) {

                            //NOTE: we may want to remove the "- 37"    , as that will make the top of the webview be above the top of the OK/BACK done buttons if the textbox is located at the same vertical position as the keyboard
                            //                                          this could make it harder to edit textboxes that are located in the same line as the keyboard

                            if (visibleHeight < (adjustedFocusY + adjustedElementHeight + topBarMargin) && (webviewMoveDifference <= adjustedFocusY || (visibleHeight - 37) <= adjustedFocusY))
                                mWebView.setY(-webviewMoveDifference);

                            expectedY = -webviewMoveDifference;

                        } else {
                            mWebView.setY(0);

                            expectedY = 0;
                        }

                        lastDifference = newDifference;
                    } else {
                        // The layout pass left the gap unchanged, for example after rotation or
                        // zoom, so the WebView is re-aligned only if it was shifted.
                        if (expectedY != 0) {
                            float webViewYOffset = mWebView.getY();

                            //screen has been rotated or zoom has changed, so we need to update the vertical position of the webview.
                            if (expectedY != webViewYOffset) {
                                //NOTE: we may want to remove the "- 37"    , as that will make the top of the webview be above the top of the OK/BACK done buttons if the textbox is located at the same vertical position as the keyboard
                                //                                          this could make it harder to edit textboxes that are located in the same line as the keyboard

                                if (visibleHeight < (adjustedFocusY + adjustedElementHeight) && (webviewMoveDifference <= adjustedFocusY || (visibleHeight - 37) <= adjustedFocusY)) {
                                    mWebView.setY(-webviewMoveDifference);
                                }

                                expectedY = -webviewMoveDifference;
                            }
                        }
                    }
                }
            });
        }
    }

    public void handleServiceMessage(Message message) {
        String script;

        if (message.what == REQUEST_JAVASCRIPT_CALLBACK) {
            script = message.obj.toString();

            if (mWebView != null) {
                evaluateJavascript(script);
            }
        }
    }

    // These are some of the methods that are added to the javascript bridge, so we can easily call them by simply using the matching JS method.

    @JavascriptInterface
    public void keyboardHide() {
        if (mWebView == null)
            return;

        InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mWebView.getRootView().getWindowToken(), 0);
    }

    @JavascriptInterface
    public void keyboardShow()
    {
        if (mWebView == null)
            return;

        InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mWebView.getRootView(),0);
    }

    /**
     * Stores the focused element's geometry for the next layout pass, on the main thread that runs
     * it. It does not move the view by itself.
     */
    @JavascriptInterface
    public void openKeyboard(int y, int height, float zoomLevel, float windowHeight) {
       mHandler.post(() -> {
           focusElementPositionY = y;
           focusElementHeight = height;
           webViewZoomLevel = zoomLevel;
           androidWindowHeight = windowHeight;
       });
    }

    @JavascriptInterface
    public void log(String message) {
        Log.i(TAG, message);
    }

    @JavascriptInterface
    public String getStorageInfo()
    {
        Log.v (TAG, "storage screen " + StorageUtils.getStorageListString (this.getApplication ().getApplicationContext ()));
        return (StorageUtils.getStorageListString (this.getApplication ().getApplicationContext ()));
    }

    @JavascriptInterface
    public void sendMessage(String message) {
        onSendMessage(message);
    }

    @JavascriptInterface
    public void forceDeviceOn(boolean force) {
    }

    @JavascriptInterface
    public void requestEnableBluetooth() {
    }

    @JavascriptInterface
    public boolean isSparkElement() {
        // An SPARK Element is identified by both the build brand and the product name.
        return android.os.Build.BRAND.equals ("CALDAVO_Scientific") && android.os.Build.PRODUCT.equals("Any203_CALDAVO");
    }

    @JavascriptInterface
    public boolean isSamsungTabA() {
        return android.os.Build.MODEL.equals ("SM-T380");
    }

    @JavascriptInterface
    public boolean isSparkLXorLXi() {
        PackageManager packageManager = getApplication().getPackageManager();
        try {
            // LX or LXi is detected by the presence of the launcher package. A missing package
            // means false.
            packageManager.getPackageInfo("com.caldavo.launcherlxi", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    @JavascriptInterface
    public boolean isSparkLXi() {
        SharedPreferences sharedPreferences = getApplication().getApplicationContext().getSharedPreferences ("Settings", Context.MODE_PRIVATE);
        // Either stored flag counts as LXi.
        return sharedPreferences.getBoolean("SparkLXI", false) || sharedPreferences.getBoolean("SparkLXi2", false);
    }

    @JavascriptInterface
    public boolean isSparkLXi2() {
        return android.os.Build.MODEL.equals ("tab08_rk66_pas");
    }

    @JavascriptInterface
    public boolean isSparkLXAir() {
        return android.os.Build.MODEL.equals ("tab08_rk66_pas_l");
    }

    @JavascriptInterface
    public boolean SupportsEmail() {
        if(isSparkLXAir())
            return true;

        if(isSparkLXi2())
            return true;

        return false;
    }

    @JavascriptInterface
    public boolean isOnChromebook() {
        PackageManager manager = getApplication().getApplicationContext().getPackageManager();
        if(manager.hasSystemFeature("org.chromium.arc.device_management"))
            return true;

        return false;
    }

    /**
     * Returns true at most once per 3600 seconds. The timestamp is stored in seconds, and the
     * first call returns true because the default is 0. A set SparkLXi2 flag always suppresses the
     * prompt.
     */
    @JavascriptInterface
    public boolean ShouldPromptForLXiInterface() {

        SharedPreferences sharedPreferences = getApplication().getApplicationContext().getSharedPreferences ("Settings", Context.MODE_PRIVATE);
        if(sharedPreferences.getBoolean("SparkLXi2", false))
            return false;

        long oldStamp = sharedPreferences.getLong("SparkLXiTimeStamp", 0);
        long newStamp = System.currentTimeMillis() / 1000;

        if(newStamp - oldStamp > 3600)
        {
            // commit writes synchronously, so a quick second call already sees the new stamp.
            sharedPreferences.edit().putLong("SparkLXiTimeStamp", newStamp).commit();
            return true;
        }

        return false;
    }

    /**
     * Parses the digits between the first '.' and the following space of Build.DISPLAY. For
     * example, "ABC.1234 user" gives 1234. Returns 0 if there is no '.', no space after it, or the
     * text is not numeric.
     */
    @JavascriptInterface
    public int getSparkElementBuildNumber() {
        String buildNumberString = android.os.Build.DISPLAY;
        int iPeriod = buildNumberString.indexOf(".");
        int iSpace = (iPeriod != -1) ? buildNumberString.indexOf(" ", iPeriod) : -1;

        int buildNumber = 0;

        if(iSpace != -1) {
            buildNumberString = buildNumberString.substring(iPeriod + 1, iSpace);

            Log.i(TAG, "SPARK Element Build Number is " + buildNumberString);

            try {
                buildNumber = Integer.parseInt(buildNumberString);
            } catch (NumberFormatException e) {
                buildNumber = 0;
                Log.w(TAG, "Non Numeric Build Number");
            }
        }

        if(buildNumber == 0)
            Log.w(TAG, "Could not parse SPARK Element Build Number");
        else
            Log.i(TAG, "SPARK Element Build Number is " + buildNumber);

        return  buildNumber;
    }

    /**
     * Wraps data as the argument of nativeBridge.receive(...). Data is inserted verbatim, so it
     * must be a valid script expression such as JSON. It is posted to the main thread, so it may
     * be called off the UI thread.
     */
    public void callback(String data) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("nativeBridge.receive(");
        stringBuilder.append(data);
        stringBuilder.append(");");

        Message message = mHandler.obtainMessage(REQUEST_JAVASCRIPT_CALLBACK);
        message.obj = stringBuilder.toString();

        mHandler.sendMessage(message);
    }

    /**
     * Like callback, but data is evaluated as script exactly as given.
     */
    public void callJavaScript(String data) {
        Message message = mHandler.obtainMessage(REQUEST_JAVASCRIPT_CALLBACK);
        message.obj = data;

        mHandler.sendMessage(message);
    }

    /**
     * Forwards the lifecycle to the page's app object. This does nothing until SetWebView has been
     * called.
     */
    public void onPause() {
        if (mWebView != null)  mWebView.evaluateJavascript("app.onPause();", null);
    }

    public void onResume() {
        if (mWebView != null)  mWebView.evaluateJavascript("app.onResume();", null);
    }

    public native void onSendMessage(String message);

    public native void initializeJNIAdapter(String resources);
    public native void releaseJNIAdapter();

}
