package com.dalmevik.utils.android;

import androidx.work.Data;
import androidx.work.Worker;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Helper class to define constants for extra data for workers,
 * and to stream line helper methods for builting data/sending progress.
 */

public class WorkerConstants {

    // Worker Extra Fields
    public static final String EXTRA_INPUT = "INPUT";
    /**
     * These key strings equal UnzipWorker's, so Data built by either class reads the same.
     */
    public static final String EXTRA_DESTINATION = "DESTINATION";
    public static final String MSG_PROGRESS = "MSG_PROGRESS";
    public static final String MSG_SIZE = "MSG_SIZE";
    public static final String MSG_ERROR = "MSG_ERROR";
    public static final String MSG_DUPLICATE = "DUPLICATE";



    /**
     * Both arguments are unboxed for putLong, so a null Long throws NullPointerException.
     */
    public static Data  buildProgressData(Long total, Long current ) {
        return new Data.Builder().putLong(MSG_SIZE, total).putLong(MSG_PROGRESS, current).build();
    }




    /**
     * Blocks the caller until the worker has applied the progress. Errors are printed and
     * swallowed.
     */
    public static void sendProgressSync(Worker worker, Long total, Long current ) {
        // Create progress update
        Data progressData = buildProgressData(total,current);
        ListenableFuture<Void> lf = worker.setProgressAsync(progressData);
        try {
            // Block until the progress update has been applied.
            lf.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (CancellationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does not wait for the progress to be applied, so it is suited to frequent updates inside
     * loops.
     */
    public static void sendProgressAsync(Worker worker, Long total, Long current )
    {
        // Create progress update
        Data progressData = buildProgressData(total,current);
        worker.setProgressAsync(progressData);
    }





}
