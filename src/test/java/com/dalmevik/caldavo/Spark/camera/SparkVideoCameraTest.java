/*
 * Tests the camera singleton against Robolectric's shadow camera. A back and a front camera are
 * registered before each test and the activity is launched. The tests check camera counting and
 * naming, opening, preview size and frame delivery, and how pause and resume stop and restart the
 * preview. Without the camera permission, opening returns -2, and a later granted permission
 * result followed by resume opens the camera that was asked for. Frames are fed in through the
 * shadow of the Camera held in the singleton's static field, which is read by reflection.
 */
package com.dalmevik.caldavo.Spark.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class SparkVideoCameraTest {

    /**
     * Registers id 0 as the back camera and id 1 as the front one, the order the name and id
     * assertions below rely on.
     */
    @Before
    public void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @Test
    public void previewRunsAndComesBackAfterPause() {
        // The permission is granted before launch so openCamera can succeed and return the
        // requested id, 1 here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = AppLauncher.launch();
        SparkVideoCamera camera = SparkVideoCamera.getInstance();

        assertEquals(2, camera.getCameraCount());
        assertEquals("Back Camera", camera.getCameraName(0));
        assertEquals("Front Camera", camera.getCameraName(1));
        assertEquals(1, camera.openCamera(1));
        assertEquals(320, camera.getPreviewWidth());
        assertEquals(240, camera.getPreviewHeight());
        camera.startCamera();
        assertTrue(camera.isCameraActive());

        byte[] frame = {1, 2, 3, 4};
        // Feeds a four-byte frame through the preview callback set on the open Camera;
        // getCameraFrameBuffer copies it to the start of the eight-byte buffer, so only the first
        // four bytes are compared.
        shadowOf(openCamera()).invokePreviewCallback(frame);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        camera.getCameraFrameBuffer(buffer);
        assertArrayEquals(frame, java.util.Arrays.copyOf(buffer.array(), 4));

        // Pausing must stop the camera, and resuming must reopen the same id 1 and restart the
        // preview rather than fall back to camera 0.
        controller.pause();
        assertTrue(!camera.isCameraActive());
        controller.resume();
        assertTrue(camera.isCameraActive());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(openCamera()).isPreviewing());
    }

    @Test
    public void grantingThePermissionOpensTheRequestedCameraOnResume() {
        ActivityController<MainActivity> controller = AppLauncher.launch();
        SparkVideoCamera camera = SparkVideoCamera.getInstance();

        // Without the camera permission openCamera returns -2 instead of an id.
        assertEquals(-2, camera.openCamera(1));

        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result arrives with request code 4 while the activity is paused, and the test
        // expects the camera to be open after the following resume.
        controller.get().onRequestPermissionsResult(4, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();

        assertTrue(camera.isCameraActive());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    /**
     * Reads the private static camera field of SparkVideoCamera by reflection, so the test can
     * reach the shadow of the Camera it opened.
     */
    private static Camera openCamera() {
        return ReflectionHelpers.getStaticField(SparkVideoCamera.class, "camera");
    }
}
