/*
 * Bridges Android storage and a native layer through one shared adapter, with results going back
 * through the native callbacks declared below. attach must run first: it stores the activity and
 * context, moves folders from older public locations, and fills the static directory fields that
 * the getters, zip and picker code read. Picker results come back from the activity through the
 * on...Completed methods. Content copies run in ContentLoaderService, which replies through a
 * Messenger to FileCopyHandler and then handleServiceMessage. Project files are zip archives with
 * one leading 's' byte that the zip side writes and the unzip side requires. Emails run as
 * WorkManager jobs, and their progress is pushed into the page's JavaScript through MainViewModel.
 */
package com.dalmevik.sparksandboxui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalmevik.caldavo.Spark.ui.main.MainViewModel;
import com.dalmevik.utils.android.ContentLoaderService;
import com.dalmevik.utils.android.EmailFilesWorker;
import com.dalmevik.utils.android.MessageConstants;
import com.caldavo.devicecomm.android.AndroidPermissionsManager;
import com.caldavo.devicecomm.android.AndroidVersionHelper;
import com.caldavo.gui.ZAndroidShareHelper;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One adapter serves the whole app, and its activity and context are whatever the latest attach
 * call supplied.
 */
public class FileAdapter {

    /**
     * Log tag shared by most messages here, though a few methods log under their own literal tags
     * instead.
     */
    private static final String TAG = "FileAdapter";
    /**
     * Authority of the app's own documents provider, used to build the roots URI that the pickers
     * open at and that openFilePicker refreshes.
     */
    private static final String AUTHORITY = "com.dalmevik.sparksandboxui.storageprovider.documents";
    /**
     * The activity must pass this code back with the result so the result is routed to
     * onSaveFilePickerCompleted.
     */
    public static final int SAVE_REQUEST_CODE = 12341234;
    /**
     * Request code for the open-document picker; results with it belong in
     * onOpenFilePickerCompleted.
     */
    public static final int OPEN_REQUEST_CODE = 12342012;
    /**
     * Request code for the image and video picker; results with it belong in
     * onSelecteMediaCompleted.
     */
    public static final int SELECT_MEDIA = 1080085;
    /**
     * Set by attach and cleared by detach, so the methods that check it do nothing after detach.
     */
    private Context mContext = null;
    /**
     * Set by attach and never cleared; pickers, service starts, sharing and email all launch
     * through it.
     */
    private AppCompatActivity mActivity = null;
    private boolean mPendingOpenFile = false;

    /**
     * The static directory fields stay null until attach runs, so the path getters throw
     * NullPointerException if called earlier.
     */
    private static File applicationRootFile = null;
    private static File applicationHtmlFile = null;
    private static File applicationTempPath = null;
    private static File applicationDocumentsPath = null;
    private static File applicationExperimentsPath = null;
    /**
     * Legacy public folder that attach tries to delete before it resolves the current paths.
     */
    private static File oldApplicationDocumentsPath = null;
    private static File applicationResourcesPath = null;
    /**
     * Chunk size in bytes for the zip read and write loops, and the buffer size of the
     * BufferedInputStream around each source file.
     */
    private static final int BUFFER = 2048;
    /**
     * Only ever 0 at the start and 1 at the end of a zip or cover extraction, with no values in
     * between, so a poller of getZipProgress sees only started or finished.
     */
    private static double zipProgress = 0.0f;

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static FileAdapter sharedInstance = null;

    /**
     * Set by onRequestPermissionsResult and read by getFolderContents, which turns a DENIED state
     * into an error string once and then resets it to NONE.
     */
    private AndroidPermissionsManager.PermissionRequestState permissionRequestState = AndroidPermissionsManager.PermissionRequestState.NONE;

    /**
     * Every service request wraps this handler in a new Messenger, so all service replies arrive
     * here and reach handleServiceMessage.
     */
    private FileCopyHandler mHandler = null;

    /**
     * Returns the shared adapter, creating it on first use; callers still need attach before most
     * methods work.
     */
    public static FileAdapter getInstance()
    {
        if(sharedInstance == null)
        {
            Log.i("JAVA FileAdapter","CREATING instance");
            sharedInstance = new FileAdapter();
        }

        return sharedInstance;
    }

    private FileAdapter ()
    {
        // A Handler built with no Looper argument binds to the Looper of the thread that runs this
        // constructor, so service replies are handled on the thread that first called getInstance.
        mHandler = new FileCopyHandler(this);
    }

    /**
     * Resolves every storage path, throws FileAdapterException if any app-specific directory is
     * unavailable, creates missing folders and moves files out of older public locations.
     */
    public void attach(AppCompatActivity activity, Context context) throws FileAdapterException {
        mActivity = activity;
        mContext = context;

        // try to remove the old public "caldavo" directory

        oldApplicationDocumentsPath = Environment.getExternalStoragePublicDirectory("caldavo");

        // Deleting the legacy folder is best effort; failures are only logged and attach carries
        // on.
        if(oldApplicationDocumentsPath.exists())
        {
            Log.v(TAG,"++++ OLD oldApplicationDocumentsPath directory exists!!");

            try {
                File oldCanonical = oldApplicationDocumentsPath.getCanonicalFile();
                Log.v(TAG,"++++ Can I even write to canonical???? : "+oldCanonical.canWrite());
                Log.v(TAG,"++++ OLD canonical directory exists : "+oldCanonical.exists());
                //attempt to delete
               boolean deleteRes = oldCanonical.delete();
               Log.v(TAG,"++++ delete old file location result is : "+deleteRes);
               if(deleteRes == false){

                   //try to delete with context, other wise just keep going!
                   Log.v(TAG,"++++ doing context delete!!!");
                   // Fallback through Context.deleteFile, which works on the app's private files
                   // directory rather than on the public path above.
                   boolean delRes = mContext.deleteFile("caldavo");
                   Log.v(TAG,"++++ CONTEXT delete  old file location result is : "+delRes);

               }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.v(TAG,"++++ OLD oldApplicationDocumentsPath directory DOESN'T EXIST");
        }



        // getExternalFilesDir and getExternalCacheDir return null when shared storage is not
        // available, which the checks below turn into FileAdapterException.
        applicationRootFile = mContext.getExternalFilesDir(null);
        applicationHtmlFile = mContext.getExternalFilesDir("www");
        applicationTempPath = mContext.getExternalCacheDir();
        // Unlike the other paths, the documents folder lives in public external storage rather
        // than in the app-specific directories.
        applicationDocumentsPath = Environment.getExternalStoragePublicDirectory("CALDAVO/SPARKvue");
        applicationResourcesPath = mContext.getExternalFilesDir("BundleResources");
        applicationExperimentsPath = mContext.getExternalFilesDir("BundleResources/Experiments");


        if (applicationRootFile == null) {
            throw new FileAdapterException("applicationRootFile not found");
        }
        if (applicationHtmlFile == null) {
            throw new FileAdapterException("applicationHtmlFile not found");
        }
        if (applicationTempPath == null) {
            throw new FileAdapterException("applicationTempPath not found");
        }
        if (applicationDocumentsPath == null) {
            throw new FileAdapterException("applicationDocumentsPath not found");
        }
        if (applicationResourcesPath == null) {
            throw new FileAdapterException("applicationResourcesPath not found");
        }
        if (applicationExperimentsPath == null) {
            throw new FileAdapterException("applicationExperimentsPath not found");
        }

        // The Saved Work folder is created here but is not null-checked the way the other
        // directories are.
        File savedWorkPath = mContext.getExternalFilesDir("Saved Work");

        if(!savedWorkPath.exists())
        {
            savedWorkPath.mkdirs();
        }

        // Make sure the path exists
        if (!applicationRootFile.exists()) {
            applicationRootFile.mkdirs();
        }
        // Make sure the path exists
        if (!applicationTempPath.exists()) {
            applicationTempPath.mkdirs();
        }

        String state = Environment.getExternalStorageState();
        File sharedPublicDocumentsDirectory = Environment.getExternalStorageDirectory();
        Log.d(TAG, "External Storage State is " + state + "Shared Public Directory is" + sharedPublicDocumentsDirectory.getName());


        // The migration runs only when the legacy Saved Work folder exists; otherwise the branch
        // below simply creates the documents folder.
        if(Environment.getExternalStoragePublicDirectory("caldavo/SPARKvue/documents/.CALDAVO/Saved Work").exists()) {

            //MOVE OLD FILES INTO NEW LOCATION
            File oldDocumentsFolder = null;
            File oldWorkingPASCOdirOLD = null;

            File oldWorkingPASCOdir = Environment.getExternalStoragePublicDirectory("caldavo");
            File oldWorkingPASCOdirTEMP = Environment.getExternalStoragePublicDirectory("caldavo-temp");
            File oldWorkingPASCOdirTHIRD = Environment.getExternalStoragePublicDirectory("CALDAVO");

            // Two renames through an intermediate name move the folder to a name that differs only
            // in letter case, which a single rename may not do on a case-insensitive file system.
            oldWorkingPASCOdir.renameTo(oldWorkingPASCOdirTEMP);
            oldWorkingPASCOdirTEMP.renameTo(oldWorkingPASCOdirTHIRD);

            oldDocumentsFolder = Environment.getExternalStoragePublicDirectory("CALDAVO/SPARKvue/documents");
            oldWorkingPASCOdir = Environment.getExternalStoragePublicDirectory("CALDAVO/SPARKvue/CALDAVO");
            oldWorkingPASCOdirOLD = Environment.getExternalStoragePublicDirectory("CALDAVO/SPARKvue/.CALDAVO");


            // an old folder is removed only when every file in it was moved
            File oldFile = null;
            // moved is ANDed over every rename; with three files and a failing second rename it
            // ends false, and the old folder is kept so no unmoved file is deleted.
            boolean moved = true;
            String[] files = oldDocumentsFolder.list();
            if(files != null) {
                for (String filename : files) {
                    oldFile = new File(oldDocumentsFolder, filename);
                    moved &= move(oldFile.toString(), applicationDocumentsPath.toString() + "/" + oldFile.getName());
                }
                if(moved) remove(oldDocumentsFolder.toString());
            }

            moved = true;
            files = oldWorkingPASCOdir.list();
            // The dotted legacy folder is drained only when the undotted one cannot be listed,
            // since list returns null for a missing folder.
            String[] oldFiles = oldWorkingPASCOdirOLD.list();
            if(files != null) {
                for (String filename : files) {
                    oldFile = new File(oldWorkingPASCOdir, filename);
                    moved &= move(oldFile.toString(), applicationDocumentsPath.toString() + "/" + oldFile.getName());
                }
                if(moved) remove(oldWorkingPASCOdir.toString());
            }else if(oldFiles != null){
                for (String filename : oldFiles) {
                    oldFile = new File(oldWorkingPASCOdirOLD, filename);
                    moved &= move(oldFile.toString(), applicationDocumentsPath.toString() + "/" + oldFile.getName());
                }
                if(moved) remove(oldWorkingPASCOdirOLD.toString());
            }

        } else {

            // Reached only when no migration happened, so a fresh install gets an empty documents
            // folder.
            if (!applicationDocumentsPath.exists()) {
                applicationDocumentsPath.mkdirs();
            }

        }

        // Make sure the path exists
        if (!applicationResourcesPath.exists()) {
            applicationResourcesPath.mkdirs();
        }

        // Make sure the path exists
        if (!applicationExperimentsPath.exists()) {
            applicationExperimentsPath.mkdirs();
        }


        String message = "";
        // Each resolved path is logged under TAG so the storage layout on a device can be checked
        // from logcat.
        message = "applicationRootFile=" + applicationRootFile.getAbsolutePath(); Log.i(TAG, message);
        message = "applicationTempPath=" + applicationTempPath.getAbsolutePath(); Log.i(TAG, message);
        message = "applicationDocumentsPath=" + applicationDocumentsPath.getAbsolutePath(); Log.i(TAG, message);
        message = "applicationResourcesPath=" + applicationResourcesPath.getAbsolutePath(); Log.i(TAG, message);
        message = "applicationExperimentsPath=" + applicationExperimentsPath.getAbsolutePath(); Log.i(TAG, message);

        Log.d(TAG, toString());
    }

    /**
     * Only the context is dropped; mActivity stays set, so methods that check only mActivity keep
     * working after detach.
     */
    public void detach() {
        mContext = null;
    }

    /**
     * Starts an asynchronous copy of the content at uri into filePath, keeping the document's own
     * file name; the result arrives later through onCopyContentURIToFilePath, not as a return
     * value.
     */
    public void copyContentURIToFilePath(String filePath, String uri)
    {
        if (mContext == null) {
            return;
        }

        // get URI and source path
        Uri contentURI = Uri.parse(uri);
        // DocumentFile asks the provider for the display name and MIME type; getName returns null
        // when the provider reports no name.
        DocumentFile uriDocument = DocumentFile.fromSingleUri(mActivity.getApplicationContext(), contentURI);
        Uri sourceProviderUri = uriDocument.getUri();
        String sourceType = uriDocument.getType();
        String sourceName = uriDocument.getName();
        String sourcePath = uri;

        // fall back to the last path segment when the provider gives no name
        if (sourceName == null)
        {
            int slashLocation = sourcePath.lastIndexOf("/");
            if (slashLocation >= 0) {
                sourceName = sourcePath.substring(slashLocation + 1);
            }
        }
        else
        {
            // keep only the name's last part, so the copy stays in filePath
            sourceName = new File(sourceName).getName();
        }

        // For filePath /data/in and the name report.spk2 the service writes to
        // /data/in/report.spk2.
        String destinationPath = filePath + "/" + sourceName;

        // start service
        Intent serviceIntent = new Intent(mActivity.getApplicationContext(), ContentLoaderService.class);
        // The Messenger gives the service a channel back to mHandler, so completion or error
        // arrives as a Message on the handler's thread.
        Messenger messenger = new Messenger(mHandler);
        // REQUEST_ID selects the service operation and comes back as msg.what, which is how
        // handleServiceMessage tells replies apart.
        serviceIntent.putExtra("REQUEST_ID", ContentLoaderService.COPY_CONTENT_URI_TO_FILE);
        serviceIntent.putExtra("MESSENGER", messenger);
        serviceIntent.putExtra("DESTINATION", destinationPath);
        serviceIntent.setData(contentURI);
        mActivity.startService(serviceIntent);
    }

    /**
     * Starts an asynchronous copy of the local file at sourcePath into the content URI; the
     * outcome is reported through onCopyFilePathToContentURI with code 0 or 2.
     */
    public void copyFilePathToContentURI(String uri,String sourcePath)
    {
        if (mActivity == null) {
            return;
        }
        // get URI and source path
        Uri contentURI = Uri.parse(uri);

        // start service
        Intent serviceIntent = new Intent(mActivity.getApplicationContext(), ContentLoaderService.class);
        Messenger messenger = new Messenger(mHandler);
        serviceIntent.putExtra("REQUEST_ID", ContentLoaderService.COPY_FILE_TO_CONTENT_URI);
        serviceIntent.putExtra("MESSENGER", messenger);
        serviceIntent.putExtra("EXTRA_SOURCE", sourcePath);
        serviceIntent.setData(contentURI);
        mActivity.startService(serviceIntent);
    }

    /**
     * A static nested class with a weak reference keeps pending messages from holding the adapter;
     * once the adapter has been collected, replies are dropped.
     */
    private static class FileCopyHandler extends Handler {

        private WeakReference<FileAdapter> mAdapterRef;

        public FileCopyHandler(FileAdapter adapter) {
            mAdapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            FileAdapter adapter = mAdapterRef.get();
            if (adapter != null) {
                adapter.handleServiceMessage(msg);
            }
        }
    }

    public void openFilePicker(String actionType, String mimeType, String filename) {

        if (mActivity == null) {
            return;
        }

        ContentResolver resolver = mActivity.getContentResolver();

        // Notifying the roots URI of the app's documents provider asks the system picker to reload
        // that provider's roots before it is shown.
        resolver.notifyChange(DocumentsContract.buildRootsUri(AUTHORITY), null, false);

        if (actionType.contains("SAVE")) {

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, filename);
            // The flag constants are distinct single bits, so adding them gives the same value as
            // OR-ing them.
            intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION + Intent.FLAG_GRANT_WRITE_URI_PERMISSION + Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // EXTRA_INITIAL_URI is only honoured from API 26, so older devices open the picker at
            // its default location.
            if (AndroidVersionHelper.isApi26Available()) {
                Uri intentRootsUri = DocumentsContract.buildRootsUri(AUTHORITY);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, intentRootsUri);
            }

            mActivity.startActivityForResult(intent, SAVE_REQUEST_CODE);

        } else if (mimeType.contains("image/*") || mimeType.contains("video/*")){
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(mimeType);

            mActivity.startActivityForResult(intent, SELECT_MEDIA);

        }else {

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);

            if (AndroidVersionHelper.isApi26Available()) {
                Uri intentRootsUri = DocumentsContract.buildRootsUri(AUTHORITY);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, intentRootsUri);
            }

            mActivity.startActivityForResult(intent, OPEN_REQUEST_CODE);
        }


    }


    //ACTIVITY PASSES RESULT TO FILEADAPTER
    public void onSaveFilePickerCompleted(Uri uri) {
        // Reports to the native side with an empty uri and options 0 on cancel, options 1 for a
        // rejected name, or the URI string with options 0 for an accepted .spklab target.
        String result = "";
        int options = 0;

        if (uri == null) {
            onSaveFilePath(result,options);
            return;
        }

        // Persist URI permissions for later access
        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // A persisted grant keeps read and write access to the chosen document across app
        // restarts, which later zip writes to this URI rely on.
        mActivity.getContentResolver().takePersistableUriPermission(uri, takeFlags);



        DocumentFile selectedFile = DocumentFile.fromSingleUri(mContext.getApplicationContext(), uri);
        String filename = selectedFile.getName();
        String filetype = selectedFile.getType();


        // Example: a user-chosen name notes.txt fails this test, so the document is removed if
        // empty and the native side is told to show an error.
        if(!filename.contains(".spklab")){

            // logic to delete file if it isn't a valid format.
            long selectedFileSize = selectedFile.length();

            // Only a zero-length document is deleted, which covers the empty file the picker has
            // just created, while an existing file with content is left alone.
            if(selectedFileSize == 0){
                selectedFile.delete();
            }

            options = 1; //SHOW ERROR POPUP


        }else{
            result = uri.toString();

        }

        //NOT RESULT FROM COPY
        onSaveFilePath(result,options);
    }

    //ACTIVITY PASSES RESULT TO FILEADAPTER
    public void onSelecteMediaCompleted(Uri uri) {
        // Cancel and a missing activity both report an empty path to onSelectMedia, so the native
        // side always gets exactly one answer per pick.
        if (uri == null) {
           onSelectMedia("");
            return;
        } else if (mActivity != null)
        {
            ContentResolver cr = mActivity.getContentResolver();
            // getType returns the provider's MIME type, and any type containing image goes to the
            // images folder while every other type goes to the videos folder.
            String mime = cr.getType(uri);

            String filepath = "";

            if(mime.contains("image")) {
                // Media is copied into the workbook tree under the temp path, where the service
                // writes it and onSelectMedia later gets the copied path.
                filepath = applicationTempPath.toString() + "/caldavo_system/caldavo/workbook/EPUB/images";
            }else{
                filepath = applicationTempPath.toString() + "/caldavo_system/caldavo/workbook/EPUB/videos";
            }


            // start service
            Intent serviceIntent = new Intent(mActivity.getApplicationContext(), ContentLoaderService.class);
            Messenger messenger = new Messenger(mHandler);
            serviceIntent.putExtra("REQUEST_ID", ContentLoaderService.COPY_MEDIA_URI_TO_FILE);
            serviceIntent.putExtra("MESSENGER", messenger);
            serviceIntent.putExtra("DESTINATION_PATH", filepath);
            serviceIntent.setData(uri);
            mActivity.startService(serviceIntent);

        }
        else
        {
            onSelectMedia("");
        }

    }

    //ACTIVITY PASSES RESULT TO FILEADAPTER
    public void onOpenFilePickerCompleted(Uri uri) {
        mPendingOpenFile = false;
        String result = "";
        int options = 0;
        boolean isExperimentFile = false;
        if (uri == null) {
            onOpenFileURI(result,isExperimentFile,-1);
            return;
        }

        // Unlike the save callback, this uses the stored context directly, so it needs attach to
        // have run and detach not to have been called.
        DocumentFile selectedFile = DocumentFile.fromSingleUri(mContext, uri);
        String filename = selectedFile.getName();
        String filetype = selectedFile.getType();

        // process results
        if ((filename.contains("spklab") || (filename.contains("spk")) || filename.contains("spk2"))) {
            //Check if path is part of experiments
            String path = uri.getPath();

            //check if file opened is an experiment file (.spklab) in the Experiments folder
            if(path != null && path.contains("CALDAVO/SPARKvue/Experiments")){
                // Example: a uri path containing CALDAVO/SPARKvue/Experiments/run.spklab is
                // flagged as an experiment file; the same file opened from elsewhere is not.
                isExperimentFile = true;
            }else {
                isExperimentFile = false;
            }

            result = uri.toString();

        }else {
            // A name with no spk in it, such as data.csv, is reported with an empty uri and
            // options 1.
            options = 1; //SHOW ERROR POPUP
            onOpenFileURI(result,isExperimentFile,options);
            return;
        }

        //NOT RESULT FROM COPY
       onOpenFileURI(result,isExperimentFile,options);
    }

    /**
     * Turns a service reply into one native callback: msg.what names the request, msg.arg1 says
     * complete or error, and msg.obj carries the path; codes are 0 for success and 2 for failure.
     */
    private void handleServiceMessage(Message msg) {
        switch (msg.what)
        {
            case ContentLoaderService.COPY_CONTENT_URI_TO_FILE: // content URI copied to application storage

                // A complete reply with a null path is still reported as failure code 2, so the
                // native side never gets success without a path.
                if (msg.arg1 == MessageConstants.MSG_COMPLETE)
                {
                    int resultCode = 0; // OK?

                    String filePath = (String) msg.obj;
                    if (filePath != null)
                    {
                        onCopyContentURIToFilePath(filePath, resultCode);
                    }
                    else
                    {
                        resultCode = 2; // GENERIC ERROR?
                        onCopyContentURIToFilePath("", resultCode);
                    }

                }

                else if (msg.arg1 == MessageConstants.MSG_ERROR)
                {
                    int resultCode = 2; // GENERIC ERROR

                    // simple CANCEL?
                    onCopyContentURIToFilePath("", resultCode);
                }
                break;

            case ContentLoaderService.COPY_FILE_TO_CONTENT_URI: // application storage copied to content URI
                // For this direction the path in msg.obj is only checked for null and is not
                // passed on; the native side gets just the code.
                if (msg.arg1 == MessageConstants.MSG_COMPLETE)
                {
                    int resultCode = 0; // OK?

                    String sourceObject = (String) msg.obj;
                    if (sourceObject != null)
                    {
                        onCopyFilePathToContentURI(resultCode);
                    }
                    else
                    {
                        resultCode = 2; // GENERIC ERROR?
                        onCopyFilePathToContentURI(resultCode);
                    }

                }
                else if (msg.arg1 == MessageConstants.MSG_ERROR)
                {
                    int resultCode = 2; // GENERIC ERROR

                    // simple CANCEL?
                    onCopyFilePathToContentURI(resultCode);
                }
                break;

            case ContentLoaderService.COPY_MEDIA_URI_TO_FILE: // selected media copied to application storage
                // Media copies report only a path, and an empty string stands for every failure.
                if (msg.arg1 == MessageConstants.MSG_COMPLETE)
                {

                    String filePath = (String) msg.obj;
                    if (filePath != null)
                    {
                       onSelectMedia(filePath);
                    }
                    else
                    {

                       onSelectMedia("");
                    }

                }
                else if (msg.arg1 == MessageConstants.MSG_ERROR)
                {
                    // simple CANCEL?
                    onSelectMedia("");
                }
                break;
        }
    }

    /**
     * Native callbacks: each completion path above ends in exactly one of these.
     */
    public native void onCopyContentURIToFilePath(String result, int options);
    public native void onCopyFilePathToContentURI(int options);
    public native void onOpenFileURI(String uri, boolean isExperimentFile, int resultCode);
    public native void onSaveFilePath(String uri, int resultCode);
    public native void onSelectMedia(String uri);



    /**
     * The getters return absolute paths of the directories attach resolved, and most of them also
     * log the adapter's toString.
     */
    public String getApplicationRootFilePath() {
        Log.d(TAG, toString());
        return applicationRootFile.getAbsolutePath();
    }

    public String getApplicationExperimentsResourcesPath() {
        Log.d(TAG, toString());
        // Resolves to the same folder as applicationExperimentsPath, since attach built that one
        // from BundleResources/Experiments.
        return applicationResourcesPath.getAbsolutePath() + "/Experiments";
    }

    public String getApplicationExperimentsPath() {
        Log.d(TAG, toString());
        String experimentsPath = applicationExperimentsPath.getAbsolutePath();
        Log.d(TAG, "+++ getting experiments path which is  : "+experimentsPath);
        return experimentsPath;
    }

    public String getApplicationHtmlFilePath() {
        return applicationHtmlFile.getAbsolutePath();
    }

    public String getApplicationTempPath() {
        return applicationTempPath.getAbsolutePath();
    }

    public String getApplicationResourcesPath(){ return applicationResourcesPath.getAbsolutePath(); }

    public String getApplicationDocumentsPath(){ return applicationDocumentsPath.getAbsolutePath(); }



    /**
     * Reports whether storage permission is already granted; it does not ask the user, so a false
     * result leaves the request to other code.
     */
    private boolean CheckFolderPermissions( )
    {
        Log.v(TAG, "Android 6.0 Detected - Checking for Permissions");

        boolean result = false;

        AndroidPermissionsManager manager = AndroidPermissionsManager.GetInstance();
        if( manager.CheckPermitStorage() )
        {
            Log.v(TAG, "Permissions have been granted");

            result = true;
        }

        return result;
    }

    /**
     * The answer from the permission dialog is stored for getFolderContents rather than acted on
     * at once.
     */
    public void onRequestPermissionsResult(boolean result)
    {
        if( result == true )
        {
            permissionRequestState = AndroidPermissionsManager.PermissionRequestState.ALLOWED;
        }
        else
        {
            permissionRequestState = AndroidPermissionsManager.PermissionRequestState.DENIED;
        }
    }

    /**
     * Lists a folder as sorted lines of one type letter plus the name, so a folder holding b.txt
     * and a subfolder a gives "Da\nFb.txt"; a missing or unreadable folder gives "".
     */
    public String getFolderContents(String path)
    {
        boolean bNeedsPermissionCheck = AndroidVersionHelper.isApi23Available();
        boolean bPermissionGranted = true;
        // Runtime permission checks apply only from API 23; on older versions bPermissionGranted
        // stays true and the folder is listed directly.
        if( bNeedsPermissionCheck )
        {
            if( permissionRequestState == AndroidPermissionsManager.PermissionRequestState.DENIED )
            {
                // report the denial once, then reset so a later call can check again
                permissionRequestState = AndroidPermissionsManager.PermissionRequestState.NONE;
                // The leading E separates errors from listings, whose lines always start with D or
                // F.
                return "EPermission Request Denied";
            }
            bPermissionGranted = CheckFolderPermissions();
        }
        if( bPermissionGranted == false )
        {
            // set an error code
            return "EPermission Request Pending";
        }
        File root = new File(path);
        StringBuffer result = new StringBuffer();
        String[] names = root.list();
        if ( names != null)
        {
                // Arrays.sort orders names by UTF-16 code units, so uppercase names come before
                // lowercase ones.
                Arrays.sort(names);
                for (String file : names) {
                    if (result.length() > 0) {
                        result.append("\n");
                    }
                    boolean isDirectory = new File(root, file).isDirectory();
                    if (isDirectory) {
                        result.append("D");
                    } else {
                        result.append("F");
                    }
                    result.append(file);
                }

        }
        return result.toString();
    }

    public boolean isDirectory(String path){
        if (new File(path).isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * File.renameTo returns false instead of throwing, and it can fail when the target exists or
     * lies on another file system; attach relies on that boolean.
     */
    public boolean move(String path, String newPath){
        File dir = new File(path);
        File newDir = new File(newPath);

        return dir.renameTo(newDir);
    }

    /**
     * String.split drops trailing empty pieces, so /a/b/file.png and /a/b/ give file.png and b
     * respectively.
     */
    public String getLastPathComponent(String path){
        String[] split = path.split("/");
        int length = split.length;
        return split[length - 1];
    }

    /**
     * Adds one trailing slash when missing, so a/b becomes a/b/; an empty string stays empty.
     */
    public String getDelimitedPath(String path){
        String result = path;
        int length = result.length();
        if(length > 0){
            char lastLetter = result.charAt(length - 1);
            if(lastLetter != '/'){
                result = result + "/";
            }
        }
        return result;
    }

    /**
     * Copies a file or a whole tree; for a directory the result only says whether the target
     * folder exists or could be made, since child results are ignored.
     */
    public boolean copy(String from, String to){
        File fromFile = new File(from);
        File toFile = new File(to);

        if(fromFile.isDirectory()){

            // An existing target folder is reused, so copying into it merges the trees and
            // overwrites files of the same name.
            if(!toFile.exists() && !toFile.mkdirs()){ //create the directory
                return false;
            }

            String[] files = fromFile.list();
            String newFrom = getDelimitedPath(from);
            String newTo = getDelimitedPath(to);

            // copy every child; failures of single children are ignored
            for(int x = 0; x < files.length; x++){
                String fileName = files[x];
                String childFrom = newFrom + fileName;
                String childTo = newTo + fileName;

                copy(childFrom, childTo);
            }
        } else {
            InputStream is = null;
            try {
                is = new FileInputStream(from);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            OutputStream os = null;
            try {
                // FileOutputStream truncates an existing target, so a plain file copy always
                // replaces what was there.
                os = new FileOutputStream(to);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                IOUtils.closeQuietly(is);
                return false;
            }

            byte[] buffer = new byte[1024];
            int length;
            try {
                // Reads in 1 KB chunks until read returns -1; a chunk of 0 bytes cannot occur here
                // because the buffer is never empty.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(os);
                return false;
            }

            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public boolean exists(String path){
        if (new File(path).exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when nothing exists at path and for any directory; for a file it is the result
     * of the final delete.
     */
    public boolean remove(String path){
        File file = new File(path);

        if(!file.exists()){
            return true;
        }else if(file.isDirectory()){
            deleteRecursive(file);
            return true;
        }else{
            // The file is first renamed to its path plus the current millisecond count, so the
            // original name is free at once even while the delete is pending.
            File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(to);
            return to.delete();
        }

    }

    /**
     * Children are deleted before their parent because File.delete only removes empty directories.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        // rename before deleting so the original name is freed at once
        File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
        fileOrDirectory.renameTo(to);
        to.delete();
    }

    /**
     * Returns true when the folder already exists or mkdirs created it, including any missing
     * parents.
     */
    public boolean createDirectory(String path){
        File newDir = new File(path);
        if(!newDir.exists()){
            newDir.mkdirs();

            if (new File(path).exists()) {
                return true;
            } else {
                return false;
            }
        } else {
            return true; //can't make dir that exists
        }
    }

    /**
     * Returns the text after the last dot, so archive.tar.gz gives gz, and name. or a path without
     * a dot gives "".
     */
    public String getFileExtension(String path){
        if (!path.contains(".")) {
            return "";
        }
        String s = path.substring(path.lastIndexOf('.')+1,path.length());
        if(s.isEmpty()) {
            return "";
        } else {
            return s;
        }
    }

    /**
     * FileWriter without the append flag truncates the file, so this replaces the whole content
     * using the platform default charset.
     */
    public boolean write(String path, String text) {
        File fileToWriteTo = new File(path);
        try (FileWriter writer = new FileWriter(fileToWriteTo)) {
            writer.write(text);
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The true flag opens the file for appending, and the file is created if it does not exist.
     */
    public boolean append(String path, String text) {
        File file = new File(path);
        try (FileWriter fileWriter = new FileWriter(file,true);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            bufferedWriter.write(text);
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the text line by line with a newline after each, so any non-empty result ends with
     * \n and CRLF endings come back as \n.
     */
    public String readTextFile(String path){
        File fileToRead = new File(path);
        if (!fileToRead.exists()) {
            return "";
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(fileToRead));
            String line = null;
            StringBuilder stringBuilder = new StringBuilder();

            try {
                while((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append("\n");
                }
                return stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Runs synchronously on the caller's thread despite its name; it only forwards to
     * zipFileAtPath.
     */
    public boolean zipFileAtPathInBackground(String sourcePath, String destinationPath)
    {
        return zipFileAtPath(sourcePath, destinationPath);
    }

    /**
     * Writes sourcePath, a file or a folder, as a zip to destinationPath, which may be a content
     * URI or a plain path; project names containing spklab or spk2 get the one-byte s marker
     * before the zip data.
     */
    public boolean zipFileAtPath(String sourcePath, String destinationPath)
    {
        zipProgress = 0.0f;

        File cache = mContext.getCacheDir();
        File xtCache = mContext.getExternalCacheDir();

        File file = new File(sourcePath);

        try
        {
            Uri uri = Uri.parse(destinationPath);

            // A plain path is turned into a content URI through the app's FileProvider, so both
            // kinds of destination go through ContentResolver.openOutputStream.
            if(uri.getScheme() == null || !uri.getScheme().contains("content")) {
                uri = FileProvider.getUriForFile(mContext, "com.dalmevik.caldavo.Spark.fileprovider", new File(destinationPath));
            }
            DocumentFile selectedFile = DocumentFile.fromSingleUri(mContext,uri);
            OutputStream os = mContext.getContentResolver().openOutputStream(uri);

            //FOR OLD SAVED FILES
            String filename = selectedFile.getName();

            // The unzip methods read one byte and require it to be s, so an archive written here
            // without the marker cannot be opened by them.
            if((filename.contains("spklab") || filename.contains("spk2"))) {
                String oldFileMarker = "s";
                //PLACE OLD FILE MARKER
                os.write(oldFileMarker.getBytes());

            }

            BufferedOutputStream bos = new BufferedOutputStream(os);
            ZipOutputStream zipOut = new ZipOutputStream(bos);

            if(!file.isDirectory())
            {
                byte data[] = new byte[BUFFER];
                FileInputStream in = new FileInputStream(sourcePath);
                BufferedInputStream origin = new BufferedInputStream(in, BUFFER);
                // A single file becomes one entry named by its last path component, for example
                // /t/data.json becomes the entry data.json.
                ZipEntry zipEntry = new ZipEntry(getLastPathComponent(sourcePath));
                zipOut.putNextEntry(zipEntry);
                int count = 0;
                while( (count = origin.read(data, 0, BUFFER)) != -1 )
                {
                    zipOut.write(data, 0, count);
                }
                origin.close();
            }
            else// is a directory.
            {
                String parentFilePath = file.getParent();
                int parentPathLength = parentFilePath.length();
                // Entry names are cut after the parent path, so with source /t/proj the base
                // length is 3 and /t/proj/a.txt is stored as proj/a.txt, keeping the folder name.
                zipSubFolder(zipOut,file, parentPathLength + 1);
            }
            // Closing the ZipOutputStream writes the central directory and closes the buffered and
            // underlying streams; without it the archive would be unreadable.
            zipOut.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Progress is set to 1 on failure too, so a caller polling getZipProgress stops
            // waiting either way.
            zipProgress = 1.0f;
            return false;
        }
        zipProgress = 1.0f;

        return true;
    }

    /**
     * Walks the tree depth first and adds an entry only for each file, so empty folders leave no
     * trace in the archive.
     */
    private void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) {
        File[] fileList = folder.listFiles();
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                byte data[] = new byte[BUFFER];
                String filePath = file.getPath();
                String relativePath = filePath.substring(basePathLength);
                Log.i("ZIP SUBFOLDER", "Relative Path : " + relativePath);
                FileInputStream fileInputStream;
                try {
                    fileInputStream = new FileInputStream(filePath);
                    BufferedInputStream origin = new BufferedInputStream(fileInputStream, BUFFER);
                    ZipEntry zipEntry = new ZipEntry(relativePath);
                    out.putNextEntry(zipEntry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Collects every path under folder into inputArray and returns that same list, with each
     * folder added before its contents and marked by a trailing slash.
     */
    private ArrayList<String> getFolderContentsForZip(ArrayList<String> inputArray, File folder)
    {
        ArrayList<String> returnArray = inputArray;

        File[] files = folder.listFiles();

        for(File file: files)
        {
            // if item is a directory call self, else, add file
            if(file.isDirectory())
            {
                String directoryPathName = file.getPath() + "/";
                returnArray.add(directoryPathName);
                getFolderContentsForZip(returnArray,file);
            }
            else
            {
                String filePathName = file.getPath();
                returnArray.add(filePathName);
            }

        }

        return returnArray;
    }

    /**
     * Runs synchronously despite its name; it only forwards to unzipFile.
     */
    public boolean unzipFileAtPathInBackground(String sourcePath, String destinationPath)
    {
        return unzipFile(sourcePath, destinationPath);
    }

    /**
     * Extracts every entry of a project file into destinationPath, which is joined to entry names
     * without a separator and so must end with one; returns false on a wrong name, missing marker
     * or I/O error.
     */
    public boolean unzipFile(String filePath, String destinationPath) {

        if (mContext == null) {
            return false;
        }

        Log.i("UNZIP","Unzipping source file : "+filePath);

        try {
            Uri uri = Uri.parse(filePath);

            if (uri.getScheme() == null || !uri.getScheme().contains("content")) {
                uri = FileProvider.getUriForFile(mContext, "com.dalmevik.caldavo.Spark.sharing.provider", new File(filePath));
            }

            DocumentFile selectedFile = DocumentFile.fromSingleUri(mContext, uri);
            String filename = selectedFile.getName();

            // The check is on the document's display name rather than the path, so a content URI
            // with an spk2 name passes even if the path says otherwise.
            if((filename.contains("spk2") || filename.contains("spklab"))) {

                ContentResolver cr = mContext.getContentResolver();
                InputStream is = cr.openInputStream(uri);

                // An empty stream makes read return -1, which casts to a char that is not s, so
                // empty files are rejected here.
                char oldVersion = (char)is.read(); //get rid of old flag

                if(oldVersion != 's') {
                    is.close();
                    return false;
                }

                byte[] buffer = new byte[1024];
                ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(is));

                //ZipEntry for each zipped file
                ZipEntry zipEntry;
                while ((zipEntry = zipIn.getNextEntry()) != null) {

                    Log.e("field", zipEntry.getName());

                    String fileName = zipEntry.getName();
                    // Example: destinationPath /o/ and entry EPUB/a.png give /o/EPUB/a.png.
                    String unzipDestination = destinationPath + fileName;

                    // determine lastPathComponent and parent folder
                    String lastPathComponent = getLastPathComponent(unzipDestination);
                    int destinationLength = unzipDestination.length();
                    int lastPathLength = lastPathComponent.length();
                    // Continuing the example, /o/EPUB/a.png is 13 characters and a.png is 5, so
                    // substring(0, 7) yields the parent folder /o/EPUB.
                    String parentFolder = unzipDestination.substring(0,destinationLength - lastPathLength - 1);

                    // for debugging
                    Log.i("UNZIP","============================");
                    Log.i("Destination","unzip destination : "+unzipDestination);
                    Log.i("LastPath","last path component : "+lastPathComponent);
                    Log.i("ParentFolder","parent folder path : "+parentFolder);

                    createDirectory(parentFolder);

                    // print for debugging
                    Log.i("UNZIP","Unzipping file : "+destinationPath + fileName);
                    Log.i("UNZIP","+++++++++++++++++++++++++++++");

                    // reject entries that resolve outside the destination
                    File newFile = new File(destinationPath, zipEntry.getName());
                    // The canonical path resolves .. parts, so an entry such as ../x yields a path
                    // outside destinationPath and the SecurityException is thrown; only
                    // IOException is caught below, so it reaches the caller.
                    String destFilePath = newFile.getCanonicalPath();
                    if (!destFilePath.startsWith(destinationPath)) {
                        throw new SecurityException();
                    }
                    if( newFile.exists()){
                        newFile.mkdirs();
                    }


                    // An entry name with a dot is written as a file and one without a dot is made
                    // a folder, so a file such as README without an extension ends up as an empty
                    // folder.
                    if (fileName.contains("."))
                    {
                        FileOutputStream fileOutput = new FileOutputStream(destinationPath + fileName);

                        int count;
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // end of the archive, so this loop copies exactly one entry.
                        while ((count = zipIn.read(buffer)) != -1)
                        {
                            fileOutput.write(buffer, 0, count);
                        }

                        //close streams and close entries
                        fileOutput.close();

                    }
                    else // add directory if the filename does not contain a period (meaning it is a directory)
                    {
                        File f = new File(destinationPath + fileName);
                        if(!f.exists())
                        {
                            f.mkdirs();
                        }
                    }

                    zipIn.closeEntry();
                }
                zipIn.close();
                return true;
            }else{
                return false;
            }

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Like unzipFile but extracts only the first entry whose name equals targetFileName exactly;
     * the result is true only if that entry was found and written.
     */
    public boolean unzipSpecificFile(String filePath, String targetFileName, String destinationPath) {

        if (mContext == null) {
            return false;
        }

        boolean returnValue = false; // presume failure

        Log.i("UNZIP","Unzipping source file : "+filePath);

        try {
            Uri uri = Uri.parse(filePath);

            if (uri.getScheme() == null || !uri.getScheme().contains("content")) {
                uri = FileProvider.getUriForFile(mContext, "com.dalmevik.caldavo.Spark.sharing.provider", new File(filePath));
            }

            DocumentFile selectedFile = DocumentFile.fromSingleUri(mContext, uri);
            String filename = selectedFile.getName();

            if((filename.contains("spk2") || filename.contains("spklab"))) {

                ContentResolver cr = mContext.getContentResolver();
                InputStream is = cr.openInputStream(uri);

                char oldVersion = (char)is.read(); //get rid of old flag

                if(oldVersion != 's') {
                    is.close();
                    return false;
                }

                byte[] buffer = new byte[1024];
                ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(is));

                //ZipEntry for each zipped file
                ZipEntry zipEntry;
                while ((zipEntry = zipIn.getNextEntry()) != null) {

                    String fileName = zipEntry.getName();

                    // skip every entry other than the requested one
                    if(!fileName.equals(targetFileName))
                    {
                        zipIn.closeEntry();
                        continue; // this will loop to the next file in the zipped file
                    }

                    // determine unzip destination for targeted file
                    String unzipDestination = destinationPath + fileName;

                    // determine lastPathComponent and parent folder
                    String lastPathComponent = getLastPathComponent(unzipDestination);
                    int destinationLength = unzipDestination.length();
                    int lastPathLength = lastPathComponent.length();
                    String parentFolder = unzipDestination.substring(0,destinationLength - lastPathLength - 1);

                    // for debugging
                    Log.i("UNZIP","============================");
                    Log.i("Destination","unzip destination : "+unzipDestination);
                    Log.i("LastPath","last path component : "+lastPathComponent);
                    Log.i("ParentFolder","parent folder path : "+parentFolder);

                    createDirectory(parentFolder);

                    // print for debugging
                    Log.i("UNZIP","Unzipping file : "+destinationPath + fileName);
                    Log.i("UNZIP","+++++++++++++++++++++++++++++");

                    // reject entries that resolve outside the destination
                    File newFile = new File(destinationPath, zipEntry.getName());
                    String destFilePath = newFile.getCanonicalPath();
                    if (!destFilePath.startsWith(destinationPath)) {
                        throw new SecurityException();
                    }
                    if( newFile.exists()){
                        newFile.mkdirs();
                    }


                    if (fileName.contains("."))
                    {
                        FileOutputStream fileOutput = new FileOutputStream(destinationPath + fileName);

                        int count;
                        while ((count = zipIn.read(buffer)) != -1)
                        {
                            fileOutput.write(buffer, 0, count);
                        }

                        //close streams and close entries
                        fileOutput.close();
                    }
                    else // add directory if the filename does not contain a period (meaning it is a directory)
                    {
                        File f = new File(destinationPath + fileName);
                        if(!f.exists())
                        {
                            f.mkdirs();
                        }
                    }

                    // set flag to true once the file is unpacked
                    returnValue = true;

                    zipIn.closeEntry();

                    // should only be one targeted file - so break the loop
                    break;
                }
                zipIn.close();
            }else{
                return false;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.i("UNZIP","Error Unzipping File");
        }

        return returnValue;
    }

    // Extracts the cover image of an EPUB package into destinationPath and
    // returns its path, or "error" when none was extracted
    String unzipFirstPageImageForEpubAtPath(String filePath, String destinationPath)
    {
        // Finds the first entry under EPUB/covers/ that has an extension, writes it under
        // destinationPath and returns its path, or returns "error" when none was extracted.
        Log.i("UNZIP","Unzipping first page image at file : "+filePath);
        String returnString = "error";
        zipProgress = 0.0f;

        try
        {

            //IF NEW SPK2 FILE, WE HAVE TO STRIP OFF JUNK FIRST
            if(filePath.contains("spk2") || filePath.contains("spklab")){

                File workingFile = new File(filePath);
                int size = (int) workingFile.length();
                byte[] bytes = new byte[size];
                FileInputStream fileInput = new FileInputStream(workingFile);

                char oldVersion = (char)fileInput.read(); //get rid of old flag

                // A project file without the marker is read as it stands, so unmarked archives are
                // also accepted here.
                if(oldVersion == 's') {
                    fileInput.read(bytes,0,size);
                    fileInput.close();

                    if(filePath.contains("spk2")){
                        // The temp name is the same on every call, so each extraction replaces the
                        // previous stripped copy.
                        filePath = applicationTempPath+"/temp.spk2";

                    }else{
                        filePath = applicationTempPath+"/temp.spklab";

                    }

                    File temp = new File(filePath);

                    if( !temp.exists()){
                        temp.createNewFile();
                    }
                    else
                    {
                        temp.delete();
                    }

                    FileOutputStream tempOutput = new FileOutputStream(temp, false);
                    tempOutput.write(bytes,0,size);
                    tempOutput.flush();
                    tempOutput.close();

                }else{
                    fileInput.close();
                }
            }

            FileInputStream fis = new FileInputStream(filePath);
            ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(fis));

            //ZipEntry for each zipped file
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];

            while((zipEntry = zipIn.getNextEntry()) != null )
            {
                String fileName = zipEntry.getName();
                Log.v("FileAdapter","fileName = "+fileName);
                if(fileName.contains("EPUB/covers/"))
                {
                    String extension = "";
                    int i = fileName.lastIndexOf('.');
                    // The dot must come after the first character, so for EPUB/covers/cover.jpg
                    // the extension is jpg.
                    if (i > 0) {

                        extension = fileName.substring(i+1);
                    }
                    if(extension != "")
                    {
                        //found the image
                        // unzip file which is the first image
                        String unzipDestination = destinationPath + "/" + fileName;

                        // skip entries that resolve outside the destination
                        String destDirPath = new File(destinationPath).getCanonicalPath();
                        String destFilePath = new File(unzipDestination).getCanonicalPath();
                        // Unlike the other unzip methods, this check adds a separator to the
                        // prefix and skips an entry that resolves outside the folder instead of
                        // throwing.
                        String destDirPrefix = destDirPath.endsWith(File.separator) ? destDirPath : destDirPath + File.separator;
                        if (!destFilePath.startsWith(destDirPrefix)) {
                            zipIn.closeEntry();
                            continue;
                        }

                        // returnString is set before writing, so an I/O error during the copy
                        // still returns this path from the catch block.
                        returnString = unzipDestination;

                        // determine lastPathComponent and parent folder
                        String lastPathComponent = getLastPathComponent(unzipDestination);
                        int destinationLength = unzipDestination.length();
                        int lastPathLength = lastPathComponent.length();
                        String parentPath = unzipDestination.substring(0,destinationLength - lastPathLength - 1);

                        Log.i("UNZIP","lastPathComponent : "+lastPathComponent);
                        Log.i("UNZIP","toLocation : "+destinationPath);
                        Log.i("UNZIP","parent folder path : "+parentPath);

                        createDirectory(parentPath);

                        Log.i("UNZIP","Unzipping file : "+unzipDestination);

                        FileOutputStream fileOutput = new FileOutputStream(unzipDestination);
                        int count;
                        while ((count = zipIn.read(buffer)) != -1)
                        {
                            fileOutput.write(buffer, 0, count);
                        }

                        fileOutput.close();
                        zipIn.closeEntry();
                        break;
                    }
                }
            }

            zipIn.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.i("UNZIP","Error Unzipping File");
            zipProgress = 1.0f;
            return returnString;
        }
        zipProgress = 1.0f;
        Log.v("UNZIP", "returnString! " + returnString);

        return returnString;
    }


    /**
     * Credentials come from the native side and are only combined and encoded in emailFile.
     */
    private native String getUserName();

    private native String getPassword();

    private native void onEmailServiceComplete(String outputData);

    /**
     * Decodes a base64 data URL and writes it as PNG or JPEG depending on the file extension;
     * returns false for a too-short string, an unopenable file or an image that does not decode.
     */
    public boolean saveScreenshotToDisk(String imageData, String filePath)
    {
        Bitmap bitmap;

        String extension = "";
        String dataInfo;

        int i = filePath.lastIndexOf('.');

        if (i > 0) {
            extension = filePath.substring(i + 1);
            // Example: shot.PNG gives png, so the PNG prefix is expected; any other extension, or
            // none, is treated as JPEG.
            extension = extension.toLowerCase(Locale.ENGLISH);
        }

        // get image data by extension
        if (extension.contains("png")) {
            dataInfo = "data:image/png;base64,";
        } else {
            dataInfo = "data:image/jpeg;base64,";
        }

        // image data is longer than data info.

        if (imageData.length() > dataInfo.length()) {
            // The prefix is cut by length only; data:image/png;base64, is 22 characters, so the
            // first 22 characters are dropped whatever they are.
            imageData = imageData.substring(dataInfo.length());
        } else {
            return false;
        }


        // create directory
        String lastPathComponent = getLastPathComponent(filePath);
        int filePathLength = filePath.length();
        int lastPathComponentLength = lastPathComponent.length();
        // For /a/b/shot.png this keeps /a/b/ with its trailing slash, and the folder is created
        // first so FileOutputStream can open the file.
        String directoryPath = filePath.substring(0, filePathLength - lastPathComponentLength);
        if (exists(directoryPath) == false)
        {
            createDirectory(directoryPath);
        }

        boolean result = false;

        // create image with data from string
        byte[] decodedBytes = Base64.decode(imageData, Base64.DEFAULT);
        bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        FileOutputStream outStream;
        try {
            // Compress image at 90% quality
            outStream = new FileOutputStream(filePath);
            if (extension.contains("png")) {
                if (bitmap != null) {
                    Log.i("JAVA FileAdapter", "saveScreenshotToDisk  SAVING!");
                    // PNG is lossless and ignores the quality argument, so 90 only affects JPEG
                    // output.
                    result = bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                } else {
                    Log.i("JAVA FileAdapter", "saveScreenshotToDisk PNG did not save!");
                }
            } else {
                Log.i("JAVA FileAdapter", "saveScreenshotToDisk About to Call Save");
                if (bitmap != null) {
                    Log.i("JAVA FileAdapter", "saveScreenshotToDisk  SAVING!");
                    result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                } else {
                    Log.i("JAVA FileAdapter", "saveScreenshotToDisk  did not save!");
                }
            }
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Re-encodes any image that BitmapFactory can read as PNG and returns bare base64 without a
     * data URL prefix, or "" for an empty path or undecodable file.
     */
    public String getImageDataBase64(String filePath)
    {
        String imageBase64 = "";

        if(filePath.isEmpty())
        {
            return imageBase64;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if(bitmap == null)
        {
            return imageBase64;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
        byte[] imageBytes = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output, so a caller building a data URL
        // gets text with newlines.
        imageBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        return imageBase64;
    }

    /**
     * Hands the paths to the share helper only when there is at least one; an empty array does
     * nothing.
     */
    public void share(String[] filePaths)
    {
        Log.d(TAG, filePaths.toString());
        ZAndroidShareHelper helper = new ZAndroidShareHelper();
        if( filePaths.length > 0 )
        {
            helper.ShareFiles(mActivity, filePaths);
        }
    }

    public double getZipProgress(){
        Log.i("JAVA FileAdapter","Zip progress is : "+zipProgress);
        return zipProgress;
    }

    /**
     * Runs either unzipFile or zipFileAtPath on an AsyncTask worker thread and discards their
     * result, so progress is only visible through zipProgress.
     */
    private class BackgroundZipTool extends AsyncTask<Void, Integer, Integer>
    {
        private String sourcePath;
        private String fileDestinationPath;
        private boolean isUnzipping;

        public BackgroundZipTool(String source, String destination, boolean unzipping)
        {
            sourcePath = source;
            fileDestinationPath = destination;
            isUnzipping = unzipping;
        }

        @Override
        protected Integer doInBackground(Void... arg0)
        {
            if( isUnzipping == true )
            {
                // call unzip on entire file
                unzipFile(sourcePath, fileDestinationPath);
            }
            else
            {
                zipFileAtPath(sourcePath, fileDestinationPath);
            }

            return null;
        }
    }

    /**
     * Queues an email job for the file and reports its final response to onEmailServiceComplete;
     * the work runs on the UI thread because LiveData.observe must be called on the main thread.
     */
    public void emailFile(String filePath, String emailAddresses){
        mActivity.runOnUiThread(() -> {
            String serialNumber;
            try {
                // Build.getSerial throws without the needed phone permission and is missing before
                // API 26, so any failure falls back to a fixed placeholder text.
                serialNumber = Build.getSerial();
            }catch(Exception x){
                serialNumber = "Serial Number Not Available";
            }
            String auth = getUserName() + ":" + getPassword();
            byte[] bytes;
            try {
                bytes = auth.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            // The user:password pair is sent as standard base64, the form used by HTTP Basic
            // authentication.
            auth = java.util.Base64.getEncoder().encodeToString(bytes);

            Data data = new Data.Builder()
                    .putString("FILEPATH", filePath)
                    .putString("EMAILS", emailAddresses)
                    .putString("AUTH", auth)
                    .putString("SERIAL_NUMBER", serialNumber)
                    .build();

            final OneTimeWorkRequest emailDataRequest =
                    new OneTimeWorkRequest.Builder(EmailFilesWorker.class)
                            .setInputData(data)
                            .build();

            // APPEND queues the request behind any pending work named emailData, so several emails
            // are sent one after another rather than replacing each other.
            WorkManager.getInstance(mActivity)
                    .enqueueUniqueWork("emailData", ExistingWorkPolicy.APPEND, emailDataRequest);

            // The observer is tied to the activity's lifecycle, so updates stop when the activity
            // is destroyed; every state other than SUCCEEDED, failure included, only forwards
            // progress.
            WorkManager.getInstance(mActivity).getWorkInfoByIdLiveData(emailDataRequest.getId())
                    .observe(mActivity, info -> {
                        if (info != null) {
                            if (info.getState() == WorkInfo.State.SUCCEEDED) {
                                String response = info.getOutputData().getString("RESPONSE");
                                onEmailServiceComplete(response);
                            }else{
                                handleServiceMessage(info.getProgress());
                            }
                        }
                    });
        });
    }

    /**
     * Turns email-worker progress into a progress-bar event in the page, acting only when both
     * byte counts are present as Long values.
     */
    private void handleServiceMessage(Data serviceData) {
        String message;
        // ViewModelProvider scoped to the activity returns the same MainViewModel that other users
        // of that activity get, so the JavaScript reaches the page they show.
        MainViewModel model = new ViewModelProvider(mActivity).get(MainViewModel.class);

        // UPDATE STATUS
        if ((serviceData.hasKeyWithValueOfType("MSG_PROGRESS", Long.class)) && (serviceData.hasKeyWithValueOfType("MSG_SIZE", Long.class))) {
            long bytes = serviceData.getLong("MSG_PROGRESS", 0);
            long max = serviceData.getLong("MSG_SIZE", 0);
            message = String.format("%1d Bytes / %2d Bytes", bytes, max);
            // Double division means a size of 0 gives Infinity or NaN instead of throwing; 512 of
            // 2048 bytes gives 25.0.
            double percentage = (double) bytes / max;
            percentage *= 100;
            Log.i(TAG, message);
            if(model != null){
                StringBuilder evaluateJS = new StringBuilder();
                evaluateJS.append("progress:").append(percentage);
                // With 25.0 the final script is window.dispatchEvent(new
                // CustomEvent('updateProgressBar', {detail: {progress:25.0}})); which the page
                // listens for.
                evaluateJS.insert(0, "window.dispatchEvent(new CustomEvent('updateProgressBar', {detail: {");
                evaluateJS.append("}}));");
                model.evaluateJavascript(evaluateJS.toString());
            }
        }
    }
}
