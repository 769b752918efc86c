/*
 * Covers DeployAssetsWorker, which copies bundled assets into the app's external files folder. The
 * first test launches the app, checks one deployed file, the progress texts and the base version
 * 57 stored in the "launcher" preferences. It then relaunches to show that a second launch does
 * not deploy again. The second test enqueues the worker directly with INPUT and DESTINATION data
 * and expects it to fail with an MSG_ERROR output.
 */
package com.dalmevik.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;


import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;
import com.dalmevik.caldavo.Spark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeployAssetsWorkerTest {

    @Test
    public void firstLaunchDeploysTheBundleOnce() {
        MainActivity activity = AppLauncher.launch().get();

        // The README is one file known to be in the bundle, so its presence stands for a finished
        // deployment.
        File deployed = new File(activity.getExternalFilesDir(null), "BundleResources/Experiments/README.txt");
        assertTrue(deployed.isFile());
        assertEquals("Updating resources: v.57", ((EditText) activity.findViewById(R.id.progressTitle)).getText().toString());
        // The expected progress line uses the README's length for both the done count and the
        // total count.
        assertEquals(String.format("%1d Bytes / %2d Bytes", deployed.length(), deployed.length()),
                ((EditText) activity.findViewById(R.id.progressDialogText)).getText().toString());
        assertEquals(57, activity.getSharedPreferences("launcher", Context.MODE_PRIVATE).getInt("resource.baseVersion", 0));

        // After the file is deleted, a relaunch still reaches the main fragment but the file stays
        // missing, showing that no second deployment ran.
        deployed.delete();
        MainActivity second = AppLauncher.launch().get();
        assertNotNull(AppLauncher.mainFragment(second));
        assertTrue(!deployed.exists());
    }

    @Test
    public void anIndexNamingAMissingAssetFails() throws Exception {
        // Run without launching an activity, the worker still needs the app's providers, so they
        // are created first.
        AppLauncher.createProviders();
        Context context = RuntimeEnvironment.getApplication();
        // The README's line names no asset.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DeployAssetsWorker.class)
                .setInputData(new Data.Builder()
                        .putString("INPUT", "file:///android_asset/BundleResources/Experiments/README.txt")
                        .putString("DESTINATION", context.getExternalFilesDir(null).getAbsolutePath())
                        .build())
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueue(request);

        AppLauncher.runUntil(() -> stateOf(workManager, request).isFinished(), 60000);
        WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
        assertEquals(WorkInfo.State.FAILED, info.getState());
        assertTrue(info.getOutputData().getString("MSG_ERROR").startsWith("DeployAssetsWorker: "));
    }

    /**
     * future.get throws checked exceptions, which this wraps so the state can be read inside the
     * runUntil lambda.
     */
    private static WorkInfo.State stateOf(WorkManager workManager, OneTimeWorkRequest request) {
        try {
            return workManager.getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
