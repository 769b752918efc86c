/*
 * Hosts the app's only screen: it loads the native libraries, attaches singleton camera, USB,
 * sensor, Bluetooth and export helpers while visible, and routes permission and activity results
 * back to them. On each start it runs checkForResourceUpdates, which either hands one resource
 * pack to a WorkManager job through startDeployAssetsService, or shows the main fragment once
 * nothing is left to deploy. On success the job's observer stores the new version in shared
 * preferences and calls the check again, so packs deploy one per pass. VIEW intents are copied by
 * ContentLoaderService, whose completion reply resumes the web view fragment. Local broadcasts
 * carry Google sign-in and Sheets authorization intents in and their results back out.
 */
package com.dalmevik.caldavo.Spark;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalmevik.caldavo.Spark.camera.SparkVideoCamera;
import com.dalmevik.caldavo.Spark.ui.main.MainFragment;
import com.dalmevik.sparksandboxui.FileAdapter;
import com.dalmevik.sparksandboxui.FileAdapterException;
import com.dalmevik.sparksandboxui.LoadExperimentActivity;
import com.dalmevik.utils.android.ContentLoaderService;
import com.dalmevik.utils.android.DeployAssetsWorker;
import com.dalmevik.utils.android.MessageConstants;
import com.dalmevik.utils.android.UnzipWorker;
import com.caldavo.devicecomm.android.AndroidPermissionsManager;
import com.caldavo.devicecomm.android.AndroidVersionHelper;
import com.caldavo.devicecomm.bluetooth.CaldavoBLEManager;
import com.caldavo.devicecomm.bluetooth.CaldavoBTManager;
import com.caldavo.devicecomm.sensors.OnboardAccelerometer;
import com.caldavo.devicecomm.sensors.OnboardGPSSensor;
import com.caldavo.devicecomm.sensors.OnboardLightSensor;
import com.caldavo.devicecomm.sensors.OnboardMicrophone;
import com.caldavo.devicecomm.sensors.OnboardTempProbe;
import com.caldavo.devicecomm.usb.AndroidUsbDriver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.caldavo.Sheets.ExportToSheets;

public class MainActivity extends AppCompatActivity
{
    ///////////////////////////////////////////////////////////////////////////////
    // load our native library
    ///////////////////////////////////////////////////////////////////////////////
    static
    {
        // The shared C++ runtime is loaded before the app library that is built against it. Both
        // loads run once, when the class is initialized, before any instance exists.
        System.loadLibrary ("c++_shared");
        System.loadLibrary ("spark");
    }

    /**
     * Shared Preferences Keys
     */
    private static final String PREFS_LAUNCHER   = "launcher";
    /**
     * Highest resource version already deployed. A missing key reads as 0, which
     * checkForResourceUpdates treats as a first run.
     */
    private static final String PREF_RESOURCE_BASE_VERSION    = "resource.baseVersion";
    /**
     * checkForResourceUpdates only writes this, as 0, when it first sets the base version.
     */
    private static final String PREF_RESOURCE_LAST_MANUAL_UPDATE    = "resource.lastManualUpdate";
    /**
     * When this is below the base version, the base version's own patch pack is still due. When it
     * is missing it reads as the base version, so the patch search starts one above the base.
     */
    private static final String PREF_RESOURCE_PATCH_VERSION   = "resource.patchVersion";

    /**
     * Filled with version then package name. For example, 12 and "com.example.app" give
     * "main.12.com.example.app.obb", looked for in the OBB directory.
     */
    static private final String MAIN_OBB_FILE  = "main.%d.%s.obb";
    static private final String PATCH_OBB_FILE = "patch.%d.%s.obb";

    /**
     * onActivityResult deletes the document returned under this code.
     */
    public static final int EDIT_REQUEST_CODE = 43;
    public static final int REQUEST_CODE_OPEN_DIRECTORY = 42;

    private static final int REQUEST_LOAD_GALLERY_CONTENT = 1;
    private static final int REQUEST_JAVASCRIPT_CALLBACK  = 2;
    private static final int EMAIL_FILE = 200;
    /**
     * These codes share onActivityResult's switch with codes from FileAdapter and the permissions
     * manager. As case labels, all of them must be distinct constants.
     */
    private static final int GOOGLE_SIGN_IN_RESULT = 420420;
    private static final int REQUEST_ENABLE_BLUETOOTH = 420024;
    private static final int COMPLETE_AUTHORIZATION_REQUEST_CODE = 68475;

    /**
     * Copied files land at <temp path>/external_file.<extension>, so each new copy overwrites the
     * previous file with the same extension.
     */
    private static final String EXTERNAL_FILE_NAME = "external_file";
    private static final String SPKLAB_EXTENSION = "spklab";
    private static final String SPK2_EXTENSION   = "spk2";
    private static final String SPK_EXTENSION    = "spk";

    /**
     * The same tag adds MainFragment and later finds it again, both to avoid adding a second one
     * and to resume it after a copy.
     */
    private static final String WEBVIEW_FRAGMENT_ID = "webviewfragment";

    private static final String TAG = "MainActivity";

    /**
     * Set and registered only when onCreate gets past the task-root relaunch, so onDestroy must
     * test it for null.
     */
    private BroadcastReceiver mGoogleSignReceiver = null;

    // Receives replies from ContentLoaderService
    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Relaunch in a new task when this activity is not the task root
        if ( !isTaskRoot() ) {
            // Copying the launch intent keeps its action and data, so a VIEW request is still
            // handled by the relaunched instance. The return below skips all setup here, including
            // the receiver and mHandler.
            final Intent intent = new Intent(getIntent());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // Bridge for Google sign-in and Sheets authorization requests
        ///////////////////////////////////////////////////////////////////////////
        mGoogleSignReceiver = new BroadcastReceiver () {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an action are ignored.
                String action = intent.getAction();
                if(action != null) {
                    if(action == "GOOGLE_SIGN_IN_REQUEST") {
                        // Grab the intent for google login dialog from us and start activity
                        Intent googleLoginIntent = intent.getParcelableExtra("GOOGLE_SIGN_IN_INTENT");
                        // The sender supplies a ready-made sign-in intent. Its result comes back
                        // in onActivityResult under GOOGLE_SIGN_IN_RESULT, which rebroadcasts it.
                        startActivityForResult(googleLoginIntent, GOOGLE_SIGN_IN_RESULT);
                    } else if(action == "AUTHENTICATE_SHEETS_REQUEST") {
                        // Grab the intent to request access to sheets
                        Intent authIntent = intent.getParcelableExtra("AUTHENTICATE_SHEETS_INTENT");
                        // The result comes back under COMPLETE_AUTHORIZATION_REQUEST_CODE, which
                        // broadcasts either the parsed result or a denial.
                        startActivityForResult(authIntent, COMPLETE_AUTHORIZATION_REQUEST_CODE);
                    }
                }
            }
        };

        // The filter must list the same actions the receiver tests. An action in only one of the
        // two is never acted on.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GOOGLE_SIGN_IN_REQUEST");
        intentFilter.addAction("AUTHENTICATE_SHEETS_REQUEST");
        // Registered with the process-local broadcast manager, so only broadcasts sent inside this
        // app reach the receiver.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(mGoogleSignReceiver, intentFilter);

        // Locks the screen to landscape but lets the sensor choose either landscape direction.
        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Window features must be requested before setContentView adds content, so this line has
        // to stay above it.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Done in onCreate so the manager gets this activity before onStart calls
        // CheckPermitStorage.
        AndroidPermissionsManager.GetInstance().Attach(this);

        FileAdapter fileAdapter = FileAdapter.getInstance();
        try {
            // If attach fails, onCreate stops here, before mHandler is created. From then on
            // startCopyWork ignores every VIEW intent, and onStart still runs its update check.
            fileAdapter.attach(this, this);
        }
        catch (FileAdapterException ex) {
            showErrorMessage("File adapter attach:" + ex.getMessage());
            return;
        }

        File bundleResourcesPath = getExternalFilesDir("BundleResources");
        if(bundleResourcesPath == null || !bundleResourcesPath.exists()) {
            Log.i(TAG, "Should be here!!!!!!!!");
        }

        // Handle all of the server/client messages at a central place.
        mHandler = new Handler (msg -> messageHandler (msg));

        // A VIEW intent that starts the app is copied as onNewIntent copies one for a running app.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            // This runs after mHandler exists, because startCopyWork does nothing while mHandler
            // is null.
            startCopyWork(getIntent().getData());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // These attach on every start. The camera and GPS helpers get the activity itself, the
        // others the application context. onStop detaches the camera, USB, sensor and export
        // helpers.
        SparkVideoCamera.getInstance().attach(this);
        AndroidUsbDriver.getInstance().attach(getApplicationContext());
        ExportToSheets.getInstance().attach(getApplicationContext());
        CaldavoBLEManager.GetInstance().attach(getApplicationContext());

        OnboardAccelerometer.getInstance().attach(getApplicationContext());
        OnboardLightSensor.getInstance().attach(getApplicationContext());
        OnboardTempProbe.getInstance().attach(getApplicationContext());
        OnboardGPSSensor.getInstance().attach(this);

        // On API 30+ check for updates right away
        if (AndroidVersionHelper.isApi30Availble())
        {
            // onStart runs each time the app returns to the foreground, so the check repeats. The
            // stored versions and the unique deploy work keep it from redeploying finished packs.
            checkForResourceUpdates();
        }
        else
        {
            // Older devices need the storage permission first
            if(AndroidPermissionsManager.GetInstance().CheckPermitStorage()) {
                // If the storage check fails here, the external-storage case of
                // onRequestPermissionsResult runs the check once that grant arrives.
                checkForResourceUpdates();
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Mirrors onStart, so the helpers hold no devices while the activity is not visible.
        SparkVideoCamera.getInstance().detach();
        AndroidUsbDriver.getInstance().detach();
        OnboardAccelerometer.getInstance().detach();
        OnboardLightSensor.getInstance().detach();
        OnboardTempProbe.getInstance().detach();
        OnboardGPSSensor.getInstance().detach();
        ExportToSheets.getInstance().detach();
        // The microphone is disconnected here even though onStart does not attach it.
        OnboardMicrophone.getInstance().disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SparkVideoCamera.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so files kept by LoadExperimentActivity do not outlive the
        // foreground session.
        LoadExperimentActivity.clearFiles();

        SparkVideoCamera.getInstance().onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A running instance gets later VIEW intents here. Only a VIEW with a data URI starts a
        // copy; every intent is still passed on to super.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() != null) {
                startCopyWork(intent.getData());
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed ()
    {
        // Back moves the whole task behind others instead of finishing, so the activity and its
        // fragments stay alive and only onStop runs.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // onCreate registered it unless it relaunched this activity in a new task
        if (mGoogleSignReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGoogleSignReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        // The manager decides grant or denial once, and every case below reuses that single
        // result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean permissionGranted = AndroidPermissionsManager.GetInstance().checkRequestPermissionsResult(
                                                        requestCode, permissions, grantResults);

        switch(requestCode)
        {
           case AndroidPermissionsManager.PERMISSION_REQUEST_ID_BLE: // Location permission for BLE discovery
           {
               // The BLE manager learns the outcome either way. Discovery starts only on a grant.
               CaldavoBLEManager.GetInstance().onRequestPermissionsResult(permissionGranted);
               if (permissionGranted)
               {
                   Log.d(TAG, "User Granted LOCATION COARSE ACESS Permission in order to enable BLE discovery");
                   CaldavoBLEManager.GetInstance().StartDiscovery();
               }
               else
                   Log.d(TAG, "User Denied LOCATION COARSE ACESS Permission: BLE Devices will not be visible");
           }
           break;

            case AndroidPermissionsManager.PERMISSION_REQUEST_ID_AUDIO: // Audio recording permission
            {
                // The microphone is told the outcome whether or not the permission was granted.
                OnboardMicrophone.getInstance().onRequestPermissionsResult(permissionGranted);
                if (permissionGranted)
                    Log.d(TAG, "User Granted Record Audio Permission");
                else
                    Log.d(TAG, "User DENIED Record Audio Permission");
            }
            break;

            case AndroidPermissionsManager.PERMISSION_REQUEST_ID_CAMERA: // Camera recording permission
            {
                // The camera gets a separate callback for grant and for denial.
                if (permissionGranted)
                {
                    Log.d(TAG, "User Granted CAMERA Permission");
                    SparkVideoCamera.getInstance().cameraPermissionGranted();
                }
                else
                {
                    Log.d(TAG, "User Denied CAMERA Permission: Camera Devices will not be visible");
                    SparkVideoCamera.getInstance().cameraPermissionDenied();
                }
            }
            break;

            case AndroidPermissionsManager.PERMISSION_REQUEST_ID_EXTERNAL_STORAGE: // External storage permission
            {
                // On a grant, this is the deferred path for the resource check that onStart
                // skipped for lack of storage permission.
                FileAdapter.getInstance().onRequestPermissionsResult(permissionGranted);
                if (permissionGranted)
                    checkForResourceUpdates();
                if (permissionGranted)
                    Log.d(TAG, "User Granted External Storage Permission");
                else
                    Log.d(TAG, "User DENIED External Storage Permission");
            }
            break;

            case AndroidPermissionsManager.PERMISSION_REQUEST_ID_FINE_LOCATION: // Fine grained Location permission
            {
                // Only the GPS sensor is told about this permission; nothing is logged.
                OnboardGPSSensor.getInstance().onRequestFinePermissionsResult(permissionGranted);
            }
        }
    }

    /**
     * Replies are dispatched on arg1. Only MSG_COMPLETE is handled; any other value returns false,
     * so the Handler falls back to its default handling.
     */
    private  boolean messageHandler (Message msg)
    {
        switch (msg.arg1)
        {
            case MessageConstants.MSG_COMPLETE:
            {
                // The fragment's onResume is called directly, so it reruns its resume logic after
                // a copy without any lifecycle change. Nothing happens if the fragment has not
                // been added yet.
                Fragment    webViewFragment = getSupportFragmentManager().findFragmentByTag(WEBVIEW_FRAGMENT_ID);
                if (webViewFragment != null)
                    webViewFragment.onResume();
            }
            return true;
        }

        return  false;
    }

    private void checkForResourceUpdates()
    {
        // If the package lookup fails, this stays empty, and the OBB names are built with an empty
        // package part.
        String packageName = "";

        // Store the content on the files directory
        File appContentPath = getExternalFilesDir("");

        // Get access to the base shared preferences
        SharedPreferences   prefs = getSharedPreferences(PREFS_LAUNCHER, MODE_PRIVATE);

        // Expansion files are read from the OBB directory
        File    remotePath = getObbDir();

        // This stays 0 if the lookup fails, and every version comparison below then uses 0 as the
        // app version.
        int appVersion = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionCode;
            packageName = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error looking up version code", e);
        }

        // Version of the resources that are already deployed
        int baseVersion = prefs.getInt(PREF_RESOURCE_BASE_VERSION, 0);
        // 0 means no base was stored yet. The base is set one below the app version so that the
        // current version counts as not deployed. For example, app version 12 stores base 11, and
        // bundled assets then deploy as version 12.
        if (baseVersion == 0)
        {
            baseVersion = appVersion - 1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_RESOURCE_BASE_VERSION, baseVersion);
            editor.putLong(PREF_RESOURCE_LAST_MANUAL_UPDATE, 0);
            // commit writes the base synchronously, so it is saved before any deploy job reads
            // preferences.
            editor.commit();
            Log.d(TAG, String.format("Initialized base version to %d", baseVersion));
        }

        Log.d(TAG, "baseVersion is " + baseVersion);
        Log.d(TAG, "appVersion is " + appVersion);

        try
        {
            // Bundled assets are deployed only when the asset folder has entries and the base is
            // below the app version. After that deploy, base and patch both equal the app version,
            // so no OBB pack for that version is looked for.
            String[] assetList = getAssets().list("BundleResources");
            if (baseVersion < appVersion && assetList != null && assetList.length > 0)
            {
                Log.i(TAG, String.format("Deploying bundled assets"));
                // Each deploy returns at once. Further checks continue from the job observer's
                // recursive call after success.
                startDeployAssetsService(DeployAssetsWorker.class,
                                         appVersion,
                                         "file:///android_asset/BundleResources.index",
                                         appContentPath.getAbsolutePath());
                return;
            }
        }
        catch (IOException ex)
        {
            Log.e(TAG, "Unable to deploy assets", ex);
        }

        // Now loop over any remote content that has been left for us.
        for (int version = appVersion; version > baseVersion; version--)
        {
            // Look for main pack first
            File mainObb = new File(remotePath, String.format(Locale.US, MAIN_OBB_FILE, version, packageName));
            if (mainObb.exists())
            {
                Log.i(TAG, String.format("Installing update %d: %s", version, mainObb.getAbsolutePath()));
                startDeployAssetsService(UnzipWorker.class,
                                         version,
                                         mainObb.getAbsolutePath(),
                                         appContentPath.getAbsolutePath());
                return;
            }
        }

        // And finally if we have patch files, apply those as well, starting with the base version's
        // own patch when the base came from its main pack.
        int patchVersion = prefs.getInt(PREF_RESOURCE_PATCH_VERSION, baseVersion);
        // Starts at the base when its own patch is still due, and one above it otherwise. Example:
        // base 10, app 12, no main packs, and patch.11 and patch.12 present: patch.11 deploys
        // (base 11, patch 11), then patch.12 on the next pass, and then the fragment opens.
        for (int version = (patchVersion < baseVersion) ? baseVersion : baseVersion + 1; version <= appVersion; version++)
        {
            // Look for patch pack next
            File patchObb = new File(remotePath, String.format(Locale.US, PATCH_OBB_FILE, version, packageName));
            if (patchObb.exists())
            {
                Log.i(TAG, String.format("Installing update %d: %s", version, patchObb.getAbsolutePath()));
                startDeployAssetsService(UnzipWorker.class,
                                        version,
                                        patchObb.getAbsolutePath(),
                                        appContentPath.getAbsolutePath());
                return;
            }
        }

        // Normal skip.  Go to start fragment.
        startMainFragment();
    }

    /**
     * The copy runs in ContentLoaderService, which replies through a Messenger wrapping mHandler.
     * No service is started when the name matches none of the known extensions, or when onCreate
     * stopped before making mHandler.
     */
    private void startCopyWork(Uri spkUri) {
        if (mHandler == null)
            return;

        // Returns the empty string when the name matches no known extension.
        String destinationPath = getCopyFileDestination(spkUri);
        if(destinationPath == "") {
            return;
        }

        // Start the intent service.
        Intent copyWork = new Intent (MainActivity.this, ContentLoaderService.class);
        // The service replies through this Messenger into mHandler. That Handler was built in
        // onCreate on the main thread, so messageHandler runs there.
        Messenger returnMessenger = new Messenger (mHandler);
        // The service reads these extra keys and the data URI by name, so they must match what it
        // expects.
        copyWork.putExtra("REQUEST_ID", ContentLoaderService.COPY_CONTENT_URI_TO_FILE);
        copyWork.putExtra("DESTINATION", destinationPath);
        copyWork.putExtra("MESSENGER", returnMessenger);
        copyWork.setData(spkUri);
        this.startService (copyWork);
    }

    private String getCopyFileDestination(Uri uri) {
        String destinationPath = "";
        // The display name is tried first. Only when it is null does a file-scheme URI fall back
        // to its path; other schemes then give the empty string.
        DocumentFile docFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        String documentName = docFile.getName();
        if(documentName != null) {
            // contains matches the extension anywhere in the name, not only at the end. "spklab"
            // and "spk2" both contain "spk", so they are tested first; otherwise "lab.spklab"
            // would be copied as a plain spk file.
            if(documentName.contains(SPKLAB_EXTENSION)) {
                destinationPath = FileAdapter.getInstance().getApplicationTempPath() + "/" + EXTERNAL_FILE_NAME + "." + SPKLAB_EXTENSION;
            }
            else if(documentName.contains(SPK2_EXTENSION)) {
                destinationPath = FileAdapter.getInstance().getApplicationTempPath() + "/" + EXTERNAL_FILE_NAME + "." + SPK2_EXTENSION;
            }
            else if(documentName.contains(SPK_EXTENSION)){
                destinationPath = FileAdapter.getInstance().getApplicationTempPath() + "/" + EXTERNAL_FILE_NAME + "." + SPK_EXTENSION;
            }
        } else {
            String uriScheme = uri.getScheme();
            if("file".equals(uriScheme)) {
                String uriPath = uri.getPath();
                // Uses the same order and matching as the display-name branch.
                if(uriPath.contains(SPKLAB_EXTENSION)) {
                    destinationPath = FileAdapter.getInstance().getApplicationTempPath() + "/" + EXTERNAL_FILE_NAME + "." + SPKLAB_EXTENSION;
                }
                else if(uriPath.contains(SPK2_EXTENSION)) {
                    destinationPath = FileAdapter.getInstance().getApplicationTempPath() + "/" + EXTERNAL_FILE_NAME + "." + SPK2_EXTENSION;
                }
                else if(uriPath.contains(SPK_EXTENSION)){
                    destinationPath = FileAdapter.getInstance().getApplicationTempPath() + "/" + EXTERNAL_FILE_NAME + "." + SPK_EXTENSION;
                }
            }
        }

        return destinationPath;
    }

    /**
     * Shows the progress panel, enqueues the worker with the source and destination as input, and
     * observes its state to report progress and chain the next check.
     */
    private void startDeployAssetsService(Class<? extends ListenableWorker> workerClass, int newVersion, String sourcePath, String destinationPath)
    {
        // Either view may be absent from the layout, so both are null-checked.
        View    dialog = findViewById(R.id.progressDialog);
        EditText title = findViewById(R.id.progressTitle);

        if (title != null)
            title.setText(String.format("Updating resources: v.%d", newVersion));

        if (dialog != null)
        {
            // Fades the progress panel in over 500 ms.
            dialog.animate().setDuration(500);
            dialog.animate().alpha(1.0f);
        }

        // The worker reads these INPUT and DESTINATION keys.
        Data deployWorkData = new Data.Builder()
                .putString("INPUT", sourcePath)
                .putString("DESTINATION", destinationPath)
                .build();

        OneTimeWorkRequest deployWorkRequest = new OneTimeWorkRequest.Builder(workerClass)
                .setInputData(deployWorkData)
                .build();

        // The observer is tied to this activity's lifecycle, so it receives updates only while the
        // activity is started and is removed on destroy. A job that ends while the activity is
        // stopped is reported once it restarts.
        WorkManager.getInstance(getApplicationContext())
            .getWorkInfoByIdLiveData(deployWorkRequest.getId())
                .observe(this, workInfo -> {
                    if (workInfo != null)
                    {
                        // Only SUCCEEDED advances the stored base version and continues the chain.
                        // Every other state just shows progress data, and FAILED its output's
                        // MSG_ERROR. A job that ends in any other state leaves the base unchanged,
                        // and the main fragment is not started by this chain.
                        if(workInfo.getState() == WorkInfo.State.SUCCEEDED)
                        {
                            Data dataOut = workInfo.getOutputData();
                            handleServiceMessage(dataOut);

                            SharedPreferences prefs = getSharedPreferences(PREFS_LAUNCHER, MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // The base version is saved before the recursive check so that the
                            // next pass begins above newVersion instead of deploying it again; only
                            // after a main pack does it still look for newVersion's own patch.
                            editor.putInt(PREF_RESOURCE_BASE_VERSION, newVersion);
                            // After a main pack, the patch version is set one below newVersion, so
                            // the next pass still looks for that version's own patch. For example,
                            // ".../main.12.pkg.obb" with newVersion 12 stores 11, and the patch
                            // search then starts at 12.
                            editor.putInt(PREF_RESOURCE_PATCH_VERSION,
                                    sourcePath.endsWith(String.format(Locale.US, MAIN_OBB_FILE, newVersion, getPackageName())) ? newVersion - 1 : newVersion);
                            editor.apply();
                            // This re-entry either deploys the next pack or opens the main
                            // fragment.
                            checkForResourceUpdates();
                        }
                        else
                        {
                            // A failed job puts its error in the output data. Running and other
                            // states carry only progress data.
                            Data message = (workInfo.getState() == WorkInfo.State.FAILED)
                                    ? workInfo.getOutputData() : workInfo.getProgress();
                            handleServiceMessage(message);
                        }
                    }
                });

        // Under KEEP, an unfinished job with this name keeps running and the new request is
        // dropped. The observer above then sees null for the dropped id, which the null check
        // skips.
        WorkManager
            .getInstance(this)
            .enqueueUniqueWork("depolyBundleAssets", ExistingWorkPolicy.KEEP, deployWorkRequest);
    }

    public void handleServiceMessage (Data data)
    {
        ProgressBar progressBar = findViewById(R.id.progressDialogBar);
        EditText    progressText = findViewById(R.id.progressDialogText);
        // If any view or the data is missing, the message is ignored.
        if (progressBar != null && progressText != null && data != null)
        {
            // A size message sets the bar's maximum and resets the shown count to 0, so it must
            // arrive before any progress message.
            if (data.hasKeyWithValueOfType("MSG_SIZE", Long.class))
            {
                int byteCount = (int)data.getLong("MSG_SIZE", 0);
                progressBar.setMax(byteCount);
                String message = String.format("%1d Bytes / %2d Bytes", 0, byteCount);
                progressText.setText(message);
            }

            // Errors are only logged, not shown to the user.
            if (data.hasKeyWithValueOfType("MSG_ERROR", String.class))
            {
                Log.i(TAG, data.getString("MSG_ERROR"));
            }

            // Progress is shown against the last maximum set. For example, size 2000 then progress
            // 500 shows "500 Bytes / 2000 Bytes".
            if (data.hasKeyWithValueOfType("MSG_PROGRESS", Long.class))
            {
                int byteCount = (int)data.getLong("MSG_PROGRESS", 0);
                int maxBytes = progressBar.getMax();
                progressBar.setProgress(byteCount);
                String message = String.format("%1d Bytes / %2d Bytes", byteCount, maxBytes);
                Log.i(TAG, message);
                progressText.setText(message);
                progressText.refreshDrawableState();
                progressBar.refreshDrawableState();
            }
        }
    }

    private void startMainFragment ()
    {
        // The tag check keeps repeated update checks on each start from replacing a fragment that
        // is already showing.
        if (getSupportFragmentManager().findFragmentByTag(WEBVIEW_FRAGMENT_ID) == null)
        {
            // Show WebView content
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new MainFragment(), WEBVIEW_FRAGMENT_ID)
                    .commitNow();
        }
    }

    private void  showErrorMessage (String message)
    {
        Log.e(TAG, message);
        // The error view starts hidden and fades in; if the layout lacks it, the message is only
        // logged.
        EditText    errorText = findViewById(R.id.errorMessage);
        if (errorText != null)
        {
            errorText.animate().alpha(1.0f);
            errorText.setText(message);
        }
    }

    private void enableBluetooth()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only asks when Bluetooth is off. If it is already on, nothing happens here and discovery
        // is not started.
        if (!bluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Each case matches a request code used when the activity was started.
        super.onActivityResult(requestCode, resultCode, resultData);
        switch(requestCode)
        {
            case FileAdapter.OPEN_REQUEST_CODE:
            {
                if (resultCode == RESULT_OK)
                {
                    // On RESULT_OK the picker is expected to return an intent with a URI. On
                    // cancel the adapter still gets a null callback, so it always hears back.
                    Uri spkFileUri = resultData.getData();
                    FileAdapter.getInstance().onOpenFilePickerCompleted(spkFileUri);
                }
                else
                {
                    FileAdapter.getInstance().onOpenFilePickerCompleted(null);
                }
            }
            break;

            case FileAdapter.SAVE_REQUEST_CODE:
            {
                if (resultCode == RESULT_OK)
                {
                    Uri spkFileUri = resultData.getData();
                    FileAdapter.getInstance().onSaveFilePickerCompleted(spkFileUri);
                }
                else
                {
                    FileAdapter.getInstance().onSaveFilePickerCompleted(null);
                }
            }
            break;

            case FileAdapter.SELECT_MEDIA:
            {
                if (resultCode == RESULT_OK)
                {
                    Uri imageUri = resultData.getData();
                    FileAdapter.getInstance().onSelecteMediaCompleted(imageUri);
                }
                else
                {
                    FileAdapter.getInstance().onSelecteMediaCompleted(null);
                }
            }
            break;

            case GOOGLE_SIGN_IN_RESULT: {
                if(resultCode == RESULT_OK) {
                    // Send result to android bridge so we can get our account
                    Intent handleResult = new Intent ("GOOGLE_SIGN_IN_PARSE_INTENT");
                    handleResult.putExtra("GOOGLE_SIGN_IN_INTENT_RESULT", resultData);
                    LocalBroadcastManager
                            .getInstance(getApplicationContext())
                            .sendBroadcast(handleResult);
                }
            }
            break;

            case COMPLETE_AUTHORIZATION_REQUEST_CODE: {
                if(resultCode == RESULT_OK) {
                    // Authorization, unlike sign-in, also broadcasts a denial, so the listener can
                    // stop waiting.
                    Intent authenticateParse = new Intent("AUTHENTICATE_PARSE_INTENT");
                    authenticateParse.putExtra("AUTHENTICATE_PARSE_INTENT_RESULT", resultData);
                    LocalBroadcastManager
                            .getInstance(getApplicationContext())
                            .sendBroadcast(authenticateParse);
                } else {
                    Intent authorizationDenied = new Intent("AUTHENTICATION_DENIED");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(authorizationDenied);
                }
            }
            break;

            case REQUEST_ENABLE_BLUETOOTH:
            {
                if (resultCode == RESULT_OK)
                {
                    // Both classic and BLE discovery start once the user turns Bluetooth on.
                    CaldavoBTManager.GetInstance().StartDiscovery();
                    CaldavoBLEManager.GetInstance().StartDiscovery();
                }
                else
                {
                    Log.d(TAG, "User declined to enable bluetooth");
                }
            }
            break;

            case AndroidPermissionsManager.REQUEST_LOCATION_SERVICES:
            {
                // The GPS sensor gets the outcome, and Bluetooth is then requested whatever that
                // outcome was.
                OnboardGPSSensor.getInstance().onRequestForLocationServicesResult(resultCode == RESULT_OK);
                // No matter the outcome go ahead and enable bluetooth
                enableBluetooth();
            }
            break;

            case EDIT_REQUEST_CODE:
            {
                if (resultCode == RESULT_OK) {
                    Uri uri = resultData.getData();
                    try {
                        // Deletes the document the editor returned. A document that no longer
                        // exists is ignored silently.
                        DocumentsContract.deleteDocument(getContentResolver(), uri);
                    } catch (FileNotFoundException ignored) {}
                }
            }
            break;
        }
    }
}
