/*
 * Wraps the legacy android.hardware.Camera as a single process-wide camera. All of its state is in
 * static fields, so every call acts on the same camera. A caller attaches an activity, opens a
 * camera by index and then starts the preview. From then on each preview frame replaces
 * previewBuffer, and getCameraFrameBuffer copies that buffer out. On API 23 and up, openCamera can
 * return a pending code instead; the permission callbacks record the answer and onResume then
 * opens the remembered index. onPause stops and releases the camera, and onResume reopens and
 * restarts it if a preview had been running.
 */
package com.dalmevik.caldavo.Spark.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.caldavo.devicecomm.android.AndroidPermissionsManager;
import com.caldavo.devicecomm.android.AndroidVersionHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class SparkVideoCamera {
    /**
     * openCamera returns this on failure or denial, and both index fields hold it when no camera
     * is remembered.
     */
    private static final int INVALID_CAMERA_INDEX = -1;
    /**
     * getInstance creates this lazily, and the constructor then resets the shared static state.
     */
    private static SparkVideoCamera sInstance = null;
    private static final String TAG = "SparkVideoCamera";
    private static SurfaceView surfaceView;
    private static SurfaceHolder surfaceHolder;
    /**
     * Set true by a successful startCamera and false by stopCamera or openCamera; onPause reads it
     * to decide whether to restart the preview on resume.
     */
    private static boolean isActive = false;
    private static Display display = null;
    private static Camera camera;
    /**
     * Holds the most recent frame array from the preview callback; startCamera allocates a first
     * array so that a read before the first frame gets a sized buffer.
     */
    private static byte [] previewBuffer;
    /**
     * Set by openCamera and by the two permission callbacks, then read and reset to NONE by
     * onResume.
     */
    private static AndroidPermissionsManager.PermissionRequestState mPermissionState;
    private static boolean startCameraOnResume = false;

    /**
     * Preview sizes are ranked first by closeness to a 4:3 aspect ratio, then by closeness to
     * 320x240, which is 76800 pixels.
     */
    private static final double TARGET_ASPECT_RATIO = 4.0f / 3.0f;
    private static final double TARGET_AREA = 320 * 240;

    private static int previewWidth;
    private static int previewHeight;

    /**
     * Set before Camera.open so that onPause knows a camera was opened, and reset to invalid if
     * opening fails.
     */
    private static int savedCameraIndex = INVALID_CAMERA_INDEX;
    private static int mRequestedCameraIndex = INVALID_CAMERA_INDEX;
    /**
     * Negative, like the invalid index, so the >= 0 tests in onResume treat it as not opened, but
     * distinct from it so a caller can tell a pending permission from a failure.
     */
    private static final int CAMERA_PERMISSION_REQUEST_PENDING = -2;

    public static SparkVideoCamera getInstance() {
        if (sInstance == null) {
            sInstance = new SparkVideoCamera();
        }
        return sInstance;
    }

    private SparkVideoCamera() {
        savedCameraIndex = INVALID_CAMERA_INDEX;
        mRequestedCameraIndex = INVALID_CAMERA_INDEX;
        mPermissionState = AndroidPermissionsManager.PermissionRequestState.NONE;
        startCameraOnResume = false;
    }

    /**
     * Adds a 1x1 SurfaceView to the activity to serve as the preview target, and keeps the display
     * so openCamera can read its rotation; startCamera uses the holder set here.
     */
    public void attach(Activity activity) {
        Log.v(TAG, "attach(" + activity.getClass().getName() + ")");

        surfaceView = new SurfaceView(activity);
        activity.addContentView(surfaceView, new ViewGroup.LayoutParams(1,1));
        surfaceHolder = surfaceView.getHolder();

        Log.v(TAG, "surfaceHolder=" + surfaceHolder);

        display = activity.getWindowManager().getDefaultDisplay();

        if(display != null) {
            Log.v(TAG, "display = " + display);
        } else {
            Log.e(TAG, "NULL DEFAULT DISPLAY!!");
        }
    }

    /**
     * Stops and releases any open camera; surfaceView and surfaceHolder are left as they are.
     */
    public void detach() {
        Log.v(TAG, "detach");

        if(camera!=null) {
            stopCamera();
            closeCamera();
        }

        camera = null;
        display = null;
    }

    public void destroy() {
        Log.v(TAG, "destroy");
        detach();
    }

    public int getCameraCount()
    {
        return Camera.getNumberOfCameras();
    }

    /**
     * Names the camera by the direction it faces; any other facing value gives "Camera " plus the
     * index.
     */
    public String getCameraName(int cameraIndex) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, cameraInfo);

        switch(cameraInfo.facing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                return "Back Camera";

            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                return "Front Camera";
        }

        return "Camera " + cameraIndex;
    }

    private boolean checkCameraPermissions() {
        Log.v(TAG, "Android 6.0 Detected - Checking for Permissions");
        if(!AndroidPermissionsManager.GetInstance().CheckPermitCamera())
            return false;
        Log.v(TAG, "Permissions have been granted");
        return true;
    }

    /**
     * Callback when the camera permission has been granted
     */
    public void cameraPermissionGranted() {
        mPermissionState = AndroidPermissionsManager.PermissionRequestState.ALLOWED;
    }

    /**
     * Callback when the camera permission has been denied
     */
    public void cameraPermissionDenied() {
        mPermissionState = AndroidPermissionsManager.PermissionRequestState.DENIED;
        mRequestedCameraIndex = INVALID_CAMERA_INDEX;
    }

    /**
     * Returns the index once the camera is open and configured, -1 on failure or after a recorded
     * denial (which also resets the state to NONE), or -2 while permission is still pending.
     */
    public int openCamera(int cameraIndex) {

        if(AndroidVersionHelper.isApi23Available()) {
            // permission denied previously?
            if(mPermissionState == AndroidPermissionsManager.PermissionRequestState.DENIED) {
                mRequestedCameraIndex = INVALID_CAMERA_INDEX;
                mPermissionState = AndroidPermissionsManager.PermissionRequestState.NONE;
                return INVALID_CAMERA_INDEX;
            }

            // no permission yet, so remember the request until the callback responds
            if(!checkCameraPermissions()) {
                mRequestedCameraIndex = cameraIndex;
                mPermissionState = AndroidPermissionsManager.PermissionRequestState.PENDING;
                return CAMERA_PERMISSION_REQUEST_PENDING;
            }
        }

        Log.d(TAG, "openCamera " + cameraIndex);
        try {
            // Recorded before opening so onPause can keep track of it. It is reset to invalid, and
            // an opened camera released, if anything below throws.
            savedCameraIndex = cameraIndex;
            camera = Camera.open(cameraIndex);

            Camera.Parameters cameraParams = camera.getParameters();

            List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
            // Example: 640x480 gives aspect |1 - 1.333/1.333| = 0 and area |ln(307200/76800)| = ln
            // 4, about 1.39, while 320x240 gives 0 and 0, so it wins; 1280x720 gives aspect about
            // 0.33. The log makes half and double the target area equally far off. An empty list
            // keeps the previous size.
            double minAspect = Double.MAX_VALUE;
            double minArea = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                double aspect = Math.abs(1.0 - (float) size.width / size.height / TARGET_ASPECT_RATIO);
                double area = Math.abs(Math.log((size.width * size.height) / TARGET_AREA));
                if (aspect < minAspect) {
                    previewWidth = size.width;
                    previewHeight = size.height;
                    minAspect = aspect;
                    minArea = area;
                } else if (aspect == minAspect) {
                    if (area < minArea) {
                        previewWidth = size.width;
                        previewHeight = size.height;
                        minArea = area;
                    }
                }
            }

            // Cleared here because no preview runs until startCamera is called.
            isActive = false;

            Log.i(TAG, String.format("previewSize = [%d %d]", previewWidth, previewHeight));

            cameraParams.setPreviewFormat(ImageFormat.NV21);
            cameraParams.setPreviewSize(previewWidth, previewHeight);

            camera.setParameters(cameraParams);

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, cameraInfo);

            int orientation = 0;
            // Without an attached display, rotation 0 is assumed.
            int rotation = (display != null) ? display.getRotation() : Surface.ROTATION_0;

            if (rotation != Surface.ROTATION_0)
                orientation = 90 * rotation;

            // Example: a back camera with sensor orientation 90 on a display at 90 degrees gives
            // (90 - 90 + 360) % 360 = 0; a front camera at 270 on an unrotated display gives (360
            // - 270) % 360 = 90, the front formula also mirroring the image.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                orientation = (360 - (cameraInfo.orientation + orientation) % 360) % 360;
            else orientation = (cameraInfo.orientation - orientation + 360) % 360;

            camera.setDisplayOrientation(orientation);

            return cameraIndex;
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to open camera " + cameraIndex, e);
            // Any exception from open, parameters or orientation releases the camera if it was
            // opened and forgets the index.
            closeCamera();
            savedCameraIndex = INVALID_CAMERA_INDEX;
            return INVALID_CAMERA_INDEX;
        }
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    /**
     * Does nothing when no camera is open; errors from release are logged and not rethrown.
     */
    public void closeCamera() {
        Log.d(TAG, "closeCamera");
        try {
            if(camera != null) {
                camera.release();
                camera = null;
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Camera closed with error", e);
        }
    }

    /**
     * Needs an open camera and an attached surface; the callback is installed before startPreview
     * so the first frame is captured.
     */
    public void startCamera() {
        Log.d(TAG, "startCamera");
        Log.d(TAG, "surfaceHolder=" + surfaceHolder);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Sized width times height bytes.
            previewBuffer = new byte[previewWidth * previewHeight];
            isActive = true;
        } catch (IOException e) {
            Log.e(TAG, "Unable to set Preview Display", e);
        }
    }

    public void stopCamera() {
        Log.d(TAG, "stopCamera");
        try {
            if(camera!=null){
                // The callback is removed first so no frame arrives after the stop; previewBuffer
                // keeps the last frame.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                isActive=false;
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Camera stopped with error", e);
        }
    }

    /**
     * Writes the latest frame at the buffer's position and advances it, or writes nothing if no
     * frame exists or too little space remains.
     */
    public void getCameraFrameBuffer(ByteBuffer buffer) {
        if(previewBuffer == null)
            return;

        if(buffer.remaining() < previewBuffer.length) {
            Log.w(TAG, String.format("Unable to write camera frame buffer: %d / %d", previewBuffer.length, buffer.remaining()));
            return;
        }

        buffer.put(previewBuffer);
    }

    public boolean isCameraActive() {
        return isActive;
    }

    /**
     * Called when the application is being paused so we can save the state.
     */
    public void onPause() {
        if(isCameraActive()) {
            stopCamera();
            // Remembered so onResume can reopen savedCameraIndex and restart the preview.
            startCameraOnResume = true;
            Log.d(TAG, "StartCameraOnResume:true");
        }

        if(savedCameraIndex != INVALID_CAMERA_INDEX) {
            closeCamera();
        }
    }

    /**
     * Called when the application is being resumed so we can restore shared state.
     */
    public void onResume() {
        // A preview stopped by onPause is reopened on savedCameraIndex and restarted. A permission
        // answer that arrived while paused opens mRequestedCameraIndex. On DENIED, openCamera
        // returns invalid, so nothing starts.
        if(startCameraOnResume) {
            startCameraOnResume = false;
            Log.d(TAG, "StartCameraOnResume false");
            if(openCamera(savedCameraIndex) >= 0)
                startCamera();
        }

        if((mPermissionState == AndroidPermissionsManager.PermissionRequestState.ALLOWED)
                || (mPermissionState == AndroidPermissionsManager.PermissionRequestState.DENIED))
            if(openCamera(mRequestedCameraIndex) >= 0)
                startCamera();


        // Every state, PENDING included, is cleared here, so a permission answer is acted on at
        // most once.
        mPermissionState = AndroidPermissionsManager.PermissionRequestState.NONE;
        mRequestedCameraIndex = INVALID_CAMERA_INDEX;
    }

    // preview callback for the raw images
    private static Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            // The camera's array is stored by reference, so getCameraFrameBuffer copies whatever
            // that array holds at the time it is called.
            previewBuffer = bytes;
        }
    };
}
