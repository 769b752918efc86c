/*
 * Hosts the app's web interface: a WebView that loads the bundled index.html. MainViewModel is
 * scoped to the activity, exposed to page script as "javascriptBridge", and handed the WebView so
 * it can run script in it. Pause and resume events are passed on to the power handler and to the
 * page through the view model.
 */
package com.dalmevik.caldavo.Spark.ui.main;

import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dalmevik.caldavo.Spark.R;
import com.caldavo.devicecomm.android.CaldavoPowerHandler;

import javax.annotation.Nullable;

public class MainFragment extends Fragment {

    private MainViewModel mViewModel = null;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the same instance lives on when this fragment's view is
        // recreated.
        mViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        WebView webView = rootView.findViewById(R.id.WebView);
        webView.setKeepScreenOn(false);

        //WebView.addJavascriptInterface will allow bridging Java methods with JS, but will warn of security issues when running on older android versions (pre Lollipop 5.0).
        webView.addJavascriptInterface(mViewModel, "javascriptBridge");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setAllowFileAccess(true);
        webSettings.setSaveFormData(false);
        webSettings.setAllowUniversalAccessFromFileURLs (true);
        //allows playing HTML5 videos without user interaction (in this case, a button press)
        webSettings.setMediaPlaybackRequiresUserGesture (false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(true);
        // Assets are loaded fresh each time rather than from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setGeolocationEnabled(false);
        webSettings.setLoadWithOverviewMode(true);
        // The page is laid out at the width in its viewport settings and zoomed out to fit the
        // screen.
        webSettings.setUseWideViewPort(true);

        // A plain client keeps link navigation inside this WebView instead of sending it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        mViewModel.SetWebView(webView);

        //load from assets location
        webView.loadUrl("file:///android_asset/www/index.html");

        // Checked each time the view is created; the setting applies to every WebView in the
        // process.
        if (Debug.isDebuggerConnected()) {
            //enable web content debugging
            WebView.setWebContentsDebuggingEnabled(true);
        }

        //start power monitoring
        CaldavoPowerHandler.getInstance().attach(getContext());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // mViewModel is set in onCreate, so both handlers run only once the fragment has been
        // created.
        if(mViewModel != null) {
            CaldavoPowerHandler.getInstance().onPause();
            mViewModel.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mViewModel != null) {
            CaldavoPowerHandler.getInstance().onResume();
            mViewModel.onResume();
        }
    }
}
