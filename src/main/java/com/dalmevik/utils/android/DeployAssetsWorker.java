package com.dalmevik.utils.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A worker that deploys the assets bundled with the app into a destination directory.
 * <pre>
 * INPUT names the index asset (file:///android_asset/BundleResources.index), which lists one asset
 * path a line, relative to the assets root. Each listed asset is copied to DESTINATION/path.
 * Progress and the result use WorkerConstants' keys, as UnzipWorker does.
 * </pre>
 */
public class DeployAssetsWorker extends Worker {

    private static final String ASSET_URL = "file:///android_asset/";

    public static final int BUFFER_SIZE = 64 * 1024;

    // Minimum gap between asynchronous progress updates.
    public static final int UPDATE_INTERVAL_MS = 200;

    private Long mCurrentProgress = 0L;

    private Long mTotalSize = 0L;

    public DeployAssetsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        String inputPath = getInputData().getString(WorkerConstants.EXTRA_INPUT);
        String destinationPath = getInputData().getString(WorkerConstants.EXTRA_DESTINATION);

        if ((inputPath == null) || (destinationPath == null)) {
            return failure("DeployAssetsWorker: index or destination not passed to work");
        }

        AssetManager assets = getApplicationContext().getAssets();
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            String indexPath = inputPath.startsWith(ASSET_URL) ? inputPath.substring(ASSET_URL.length()) : inputPath;
            List<String> files = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(indexPath)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty())
                        files.add(line.trim());
                }
            }

            // The total is the byte count of every listed asset, which also finds a missing one
            // before anything is written.
            for (String file : files) {
                try (InputStream in = assets.open(file)) {
                    int n;
                    while ((n = in.read(buffer)) >= 0)
                        mTotalSize += n;
                }
            }
            WorkerConstants.sendProgressSync(this, mTotalSize, mCurrentProgress);

            long lastUpdate = SystemClock.uptimeMillis();
            for (String file : files) {
                File destFile = new File(destinationPath, file);
                destFile.getParentFile().mkdirs();
                try (InputStream in = assets.open(file);
                     OutputStream os = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER_SIZE)) {
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        os.write(buffer, 0, n);
                        mCurrentProgress += n;
                        long current = SystemClock.uptimeMillis();
                        if (current - lastUpdate > UPDATE_INTERVAL_MS) {
                            WorkerConstants.sendProgressAsync(this, mTotalSize, mCurrentProgress);
                            lastUpdate = current;
                        }
                    }
                }
            }
        } catch (Exception exc) {
            return failure("DeployAssetsWorker: " + exc.toString());
        }

        return Result.success(WorkerConstants.buildProgressData(mTotalSize, mCurrentProgress));
    }

    private Result failure(String message) {
        return Result.failure(new Data.Builder().putString(WorkerConstants.MSG_ERROR, message).build());
    }
}
