package com.dalmevik.utils.android;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * A worker designed to unzip a zip file into a destination directory.
 * <pre>
 * It expects an input file and destination passed via the workers inputData
 * Useage:
 *
 * 		Data input = new Data.Builder()
 * 					.putString(UnzipWorker.EXTRA_INPUT,"/path/abc.zip")
 * 					.putString(UnzipWorker.EXTRA_DESTINATION, "/path/def").build()
 *
 *
 * Request:
 *      OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(UnzipWorker.class).setInputData(input).build()
 *
 * 		WorkManager.getInstance().enqueue(myWorkRequest)
 *
 * Access Progress of job.
 *      WorkInfo work = future.get();
 * 			// Trackcurrentprogress
 * 			if (work.getProgress() != null){
 * 	 		   long processed = work.getProgress().getLong(UnzipWorker.MSG_PROGRESS,-1);
 * 	 		   long total = work.getProgress().getLong(UnzipWorker.MSG_SIZE,-1);
 * 	 		   // Do something with values
 *             }
 *
 * </pre>
 */


public class UnzipWorker extends Worker {

    private static final String TAG = "UnzipWorker";

    /**
     * Keys for the input Data. Both paths must be present or the work fails with an MSG_ERROR
     * message.
     */
    public static final String EXTRA_INPUT = "INPUT";
    public static final String EXTRA_DESTINATION = "DESTINATION";
    public static final String MSG_PROGRESS = "MSG_PROGRESS";
    public static final String MSG_SIZE = "MSG_SIZE";

    public static final String MSG_ERROR = "MSG_ERROR";



    // Buffer to hold extracted data
    public static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Minimum gap between asynchronous progress updates, so at most about five are posted per
     * second while writing.
     */
    public static final int UPDATE_INTERVAL_MS = 200;


    // Track progress so far (compressed bytes, uncompressed).
    private Long mCurrentProgress = 0L;

    // Track total size - initialize to 0
    private Long mTotalSize     = 0L;


    public UnzipWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }




    @Override
    public Result doWork() {

        String inputPath = getInputData().getString(EXTRA_INPUT);
        String destinationPath = getInputData().getString(EXTRA_DESTINATION);

        // Check we have input/output values passed to worker
        if (( inputPath == null ) || (destinationPath == null)){
                return Result.failure(new Data.Builder().putString(MSG_ERROR, "UnzipWorker: source file or destination not passed to work").build());
        }

        // Buffer reused for every entry
        byte[] buffer = new byte[BUFFER_SIZE];


        // Closed in the finally block, whichever way the work ends. Closing the zip file also
        // closes its entry streams.
        ZipFile zipFile = null;
        OutputStream os = null;

        // Wrap in a catch in case we have issues reading from file.
        try {

                File zipFileRef  = new File(inputPath);
                File destFileRef = new File(destinationPath);
                // The zip input file
                zipFile = new ZipFile(zipFileRef);


                // Set total size
                mTotalSize = zipFileRef.length();
                // Posts size and zero progress before any entry is read, and waits until it has
                // been applied, so observers get the total before any progress.
                sendProgressSync();

                // Canonical destination directory every entry has to stay inside
                String destinationDir = destFileRef.getCanonicalPath();

                // Time of the last progress post. Uptime is monotonic, so wall-clock changes do
                // not affect the interval.
                long lastUpdate = SystemClock.uptimeMillis();



                Enumeration<? extends ZipEntry> entries = zipFile.entries();


                while (entries.hasMoreElements())
                {
                    // Get the entry
                    ZipEntry zipEntry = entries.nextElement();

                    long uncompressedSize = zipEntry.getSize();
                    long compressedSize   = zipEntry.getCompressedSize();

                    // Construct expected destination file
                    File destEntryFile = new File(destFileRef, zipEntry.getName());

                    // Check the destination is inside the destination path.  If not
                    // it suggests a Zip File Attack (ZipSlipping)
                    String entryPath = destEntryFile.getCanonicalPath();
                    // The equals test accepts the destination itself. The separator suffix stops a
                    // sibling such as "/path/def2" from passing as inside "/path/def".
                    if (!entryPath.equals(destinationDir) && !entryPath.startsWith(destinationDir + File.separator)){
                        return Result.failure(new Data.Builder().putString(MSG_ERROR, "UnzipeWorker: zip file doesn't start with destination").build());
                    }


                    // If a directory create
                    if (zipEntry.isDirectory()) {
                        // The mkdirs result is not checked. Directory entries add nothing to the
                        // progress.
                        destEntryFile.mkdirs();
                        continue;
                    }

                    // Delete the file if it exists
                    destEntryFile.delete();

                    // Check the parent directory structure exists if it doesn't create it
                    // This should be above the file being created
                    if (!destEntryFile.getParentFile().exists())
                        destEntryFile.getParentFile().mkdirs();


                    InputStream in = zipFile.getInputStream(zipEntry);
                    // need to create a BufferedOuputStream to increase performance - default buffer too small
                    // Write out to buffered output stream and flush.
                    os = new BufferedOutputStream(new FileOutputStream(destEntryFile), BUFFER_SIZE);


                    int n;

                    // Read from input and write to output - stream approach - not loading in memory.
                    while ((n = in.read(buffer, 0, BUFFER_SIZE)) >= 0) {


                        // Scale the uncompressed bytes read to compressed bytes, since the
                        // total size is the length of the zip file.
                        long compressedDelta = n * compressedSize / uncompressedSize;
                        // Example: reading 65536 bytes of an entry that is 4000 bytes compressed
                        // and 16000 uncompressed adds 16384. The multiply runs in long before the
                        // truncating divide. Progress counts only entry data, never the zip
                        // headers, so it ends below the MSG_SIZE total.
                        mCurrentProgress +=  compressedDelta ;

                        os.write(buffer, 0, n);

                        long current = SystemClock.uptimeMillis();
                        long delta = current - lastUpdate;


                        // if bigger than delta send progress
                        if (delta > UPDATE_INTERVAL_MS)
                        {
                            // This call is not awaited, so the copy loop never blocks on progress
                            // delivery.
                            sendProgressAsync();
                            lastUpdate = current;
                        }

                    }

                    // Flush output stream to file;


                    os.flush();

                    in.close();
                    os.close();



                } // End hasMoreElements








        } catch (Exception exc)
        {
            // Any exception, from opening the zip to writing an entry, ends the work with its text
            // under MSG_ERROR. Entries already written stay on disk.
            return Result.failure(new Data.Builder().putString(MSG_ERROR, "UnzipeWorker: " + exc.toString()).build());
        }
        finally
        {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(zipFile);
        }

        // Create a input to return progress as the output of the worker - means in the onSuccess to CallBack
        Data outputData = buildProgressData();

        // The success output uses the same keys as progress, so callers can read the final totals
        // from the result.
        return Result.success(outputData);
    }


    /**
     * Helper function to return progress data
     * @return data holding the total size and current progress
     */

    private Data  buildProgressData()
    {
        // Pairs the total zip length with the compressed bytes counted so far.
        return new Data.Builder().putLong(MSG_SIZE,mTotalSize).putLong(MSG_PROGRESS, mCurrentProgress).build();
    }


    /**
     * Blocks the worker thread until the update is applied. Failures are only printed, and the
     * unzip continues.
     */
    private void sendProgressSync()
    {
        // Create progress update
        Data progressData = buildProgressData();
        ListenableFuture<Void> lf = setProgressAsync(progressData);
        try {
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
     * Returns at once. The result of the update is never checked.
     */
    private void sendProgressAsync()
    {
        // Create progress update
        Data progressData = buildProgressData();
        setProgressAsync(progressData);
    }

}
