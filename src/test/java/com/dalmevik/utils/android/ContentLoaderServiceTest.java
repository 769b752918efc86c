/*
 * Drives the app's content copying end to end under Robolectric. Before each test, the Documents
 * provider is registered so that content URIs made by Documents.put resolve to files in a private
 * folder. A test reaches ContentLoaderService in one of three ways: through a VIEW intent, through
 * a picker answered by pick, or through a FileAdapter copy call. The service is never run by
 * itself: runStartedService takes the start intent the app queued, runs the service and polls the
 * engine's log tag until the expected reply line appears. Replies that can occur more than once
 * are told apart by counting identical lines with engineLines.
 */
package com.dalmevik.utils.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;
import com.dalmevik.sparksandboxui.FileAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Copies between another app's content URIs and the app's files. */
@RunWith(RobolectricTestRunner.class)
public class ContentLoaderServiceTest {

    /**
     * Every shared or picked document gets this payload, so each copy is checked byte for byte
     * against it.
     */
    private static final byte[] BYTES = "sPK experiment".getBytes(StandardCharsets.UTF_8);

    @Before
    public void registerProvider() {
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    }

    @Test
    public void sharedExperimentIsCopiedAndTheWebFragmentResumed() throws IOException {
        ActivityController<MainActivity> controller = AppLauncher.launch();
        MainActivity activity = controller.get();

        // The VIEW intent reaches an activity that is already running, which is the warm-start
        // path; the next test covers the cold start.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Documents.put("run.spklab", BYTES)));
        // The resume lines already logged at launch are counted first, so the wait only succeeds
        // on a new onNativeResume() line.
        int resumes = engineLines("onNativeResume()");
        runStartedService(() -> engineLines("onNativeResume()") > resumes);

        // The shared document is expected under a fixed name in the external cache, whatever its
        // own name was, and the assertion after pause expects that copy to be gone.
        File copy = new File(activity.getExternalCacheDir(), "external_file.spklab");
        assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));
        controller.pause();
        assertFalse(copy.exists());
    }

    @Test
    public void sharedExperimentIsCopiedAtColdStart() throws IOException {
        Intent view = new Intent(Intent.ACTION_VIEW, Documents.put("run.spklab", BYTES));
        // At cold start the VIEW intent is the launch intent itself, given to buildActivity,
        // rather than delivered later through newIntent.
        MainActivity activity = AppLauncher.launch(Robolectric.buildActivity(MainActivity.class, view)).get();

        int resumes = engineLines("onNativeResume()");
        runStartedService(() -> engineLines("onNativeResume()") > resumes);
        File copy = new File(activity.getExternalCacheDir(), "external_file.spklab");
        assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void openAndSavePickersReportToTheEngine() throws IOException {
        MainActivity activity = AppLauncher.launch().get();
        FileAdapter files = FileAdapter.getInstance();

        Uri spk2 = Documents.put("run.spk2", BYTES);
        // Three open pickers are answered in turn: a .spk2 document, a .txt document and a cancel.
        // The expected replies carry the URI with code 0, an empty URI with code 1, and an empty
        // URI with code -1.
        files.openFilePicker("OPEN", "*/*", "");
        pick(activity, Activity.RESULT_OK, spk2);
        files.openFilePicker("OPEN", "*/*", "");
        pick(activity, Activity.RESULT_OK, Documents.put("notes.txt", BYTES));
        files.openFilePicker("OPEN", "*/*", "");
        pick(activity, Activity.RESULT_CANCELED, null);
        assertTrue(AppLauncher.engineReceived("onOpenFileURI(" + spk2 + ", false, 0)"));
        assertTrue(AppLauncher.engineReceived("onOpenFileURI(, false, 1)"));
        assertTrue(AppLauncher.engineReceived("onOpenFileURI(, false, -1)"));

        Uri spklab = Documents.put("saved.spklab", new byte[0]);
        // Two save pickers ask for saved.spklab. One is answered with a matching .spklab document,
        // the other with a .txt document, which is expected to yield an empty path with code 1.
        files.openFilePicker("SAVE", "application/octet-stream", "saved.spklab");
        pick(activity, Activity.RESULT_OK, spklab);
        Uri wrong = Documents.put("saved.txt", new byte[0]);
        files.openFilePicker("SAVE", "application/octet-stream", "saved.spklab");
        pick(activity, Activity.RESULT_OK, wrong);
        assertTrue(AppLauncher.engineReceived("onSaveFilePath(" + spklab + ", 0)"));
        assertTrue(AppLauncher.engineReceived("onSaveFilePath(, 1)"));
        // The refused .txt document must be deleted, and deletion reaches the provider only
        // through Documents.call.
        assertFalse(Documents.file(wrong).exists());
    }

    @Test
    public void pickedImageIsCopiedIntoTheWorkbook() throws IOException {
        MainActivity activity = AppLauncher.launch().get();

        // An empty action with an image MIME type makes this a media pick; the image is expected
        // under the workbook's images folder with the extension .jpg.
        FileAdapter.getInstance().openFilePicker("", "image/*", "");
        pick(activity, Activity.RESULT_OK, Documents.put("photo.jpg", BYTES));
        File media = new File(activity.getExternalCacheDir(), "caldavo_system/caldavo/workbook/EPUB/images/Media-0.jpg");
        runStartedService(() -> AppLauncher.engineReceived("onSelectMedia(" + media.getAbsolutePath() + ")"));
        assertArrayEquals(BYTES, Files.readAllBytes(media.toPath()));

        // Without a MIME column, the extension comes from the provider's type.
        FileAdapter.getInstance().openFilePicker("", "image/*", "");
        pick(activity, Activity.RESULT_OK, Documents.put("fp-photo.jpg", BYTES));
        // The second picked image is expected to take the next index, Media-1.
        File shared = new File(media.getParentFile(), "Media-1.jpg");
        runStartedService(() -> AppLauncher.engineReceived("onSelectMedia(" + shared.getAbsolutePath() + ")"));
    }

    @Test
    public void copiesBetweenContentUrisAndFilesReportTheirResult() throws IOException {
        MainActivity activity = AppLauncher.launch().get();
        FileAdapter files = FileAdapter.getInstance();
        File folder = activity.getExternalFilesDir("Saved Work");

        files.copyContentURIToFilePath(folder.getAbsolutePath(), Documents.put("in.spklab", BYTES).toString());
        File copied = new File(folder, "in.spklab");
        runStartedService(() -> AppLauncher.engineReceived("onCopyContentURIToFilePath(" + copied.getAbsolutePath() + ", 0)"));
        assertArrayEquals(BYTES, Files.readAllBytes(copied.toPath()));
        // a display name with a slash in it, as some providers give, still names a file in the folder
        files.copyContentURIToFilePath(folder.getAbsolutePath(), Documents.put(Uri.encode("Lab 1/2.spklab"), BYTES).toString());
        File named = new File(folder, "2.spklab");
        runStartedService(() -> AppLauncher.engineReceived("onCopyContentURIToFilePath(" + named.getAbsolutePath() + ", 0)"));

        // The target is written empty so that the assertion at the end shows the copy filled it.
        Uri target = Documents.put("out.spklab", new byte[0]);
        files.copyFilePathToContentURI(target.toString(), copied.getAbsolutePath());
        runStartedService(() -> AppLauncher.engineReceived("onCopyFilePathToContentURI(0)"));
        assertArrayEquals(BYTES, Files.readAllBytes(Documents.file(target).toPath()));
        target = Documents.put("fp-out.spklab", new byte[0]);
        files.copyFilePathToContentURI(target.toString(), copied.getAbsolutePath());
        // One onCopyFilePathToContentURI(0) line is already logged from the first copy, so the
        // wait is for the second, to the fp- target with its reduced columns.
        runStartedService(() -> engineLines("onCopyFilePathToContentURI(0)") == 2);

        // No file backs this URI, so query returns an empty cursor; the expected reply is an empty
        // path with code 2.
        files.copyContentURIToFilePath(folder.getAbsolutePath(), "content://" + Documents.AUTHORITY + "/missing.spklab");
        runStartedService(() -> AppLauncher.engineReceived("onCopyContentURIToFilePath(, 2)"));

        // A repeat of a queued request runs with it, and its later start id stops the service.
        files.copyContentURIToFilePath(folder.getAbsolutePath(), Documents.put("in.spklab", BYTES).toString());
        files.copyContentURIToFilePath(folder.getAbsolutePath(), Documents.put("in.spklab", BYTES).toString());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedService pops queued intents in order, so the two calls feed the first and
        // second requests, with start ids 1 and 2.
        ContentLoaderService service = Robolectric.buildService(ContentLoaderService.class, app.getNextStartedService())
                .create().startCommand(0, 1).withIntent(app.getNextStartedService()).startCommand(0, 2).get();
        assertTrue(AppLauncher.runUntil(() -> shadowOf(service).getStopSelfId() == 2, 60000));
    }

    /**
     * Answers the most recent startActivityForResult with the given code. A null URI sends no data
     * intent, as a cancelled picker does.
     */
    private static void pick(MainActivity activity, int resultCode, Uri picked) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode,
                picked == null ? null : new Intent().setData(picked));
    }

    /** Runs the ContentLoaderService start the app asked for, as Android would, until it has replied. */
    private static void runStartedService(BooleanSupplier replied) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails at once if the app queued a start for some other service.
        assertEquals(ContentLoaderService.class.getName(), started.getComponent().getClassName());
        ServiceController<ContentLoaderService> service =
                Robolectric.buildService(ContentLoaderService.class, started).create().startCommand(0, 1);
        assertTrue(AppLauncher.runUntil(replied, 60000));
        // The service is destroyed after each reply so that the next request in the same test gets
        // a fresh instance.
        service.destroy();
    }

    /**
     * Counts exact matches only, so a line with different arguments is not counted.
     */
    private static int engineLines(String line) {
        return (int) ShadowLog.getLogsForTag(AppLauncher.ENGINE).stream().filter(item -> item.msg.equals(line)).count();
    }

    /**
     * Another app's documents: each URI's last segment names a file in a private folder. Names
     * starting "fp-" have only a FileProvider's columns, name and size.
     */
    public static class Documents extends ContentProvider {
        public static final String AUTHORITY = "org.example.documents";
        /**
         * Full column set used when the caller passes no projection.
         */
        private static final String[] COLUMNS = {"_size", "_display_name", "mime_type"};
        /**
         * Columns for fp- names: with no mime_type column, a reader of the cursor must get the
         * type from getType.
         */
        private static final String[] OPENABLE = {"_size", "_display_name"};

        /**
         * The last path segment arrives decoded, so an encoded slash turns into a subfolder under
         * documents/.
         */
        public static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents/" + uri.getLastPathSegment());
        }

        /**
         * Creates missing parent folders and overwrites any earlier file of the same name, so
         * tests can reuse names such as in.spklab.
         */
        public static Uri put(String name, byte[] bytes) throws IOException {
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
            file(uri).getParentFile().mkdirs();
            Files.write(file(uri).toPath(), bytes);
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A caller's projection wins; otherwise the name prefix picks the column set.
            // MatrixCursor's RowBuilder ignores values for columns it lacks, which is how fp- rows
            // drop mime_type.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                    : uri.getLastPathSegment().startsWith("fp-") ? OPENABLE : COLUMNS);
            File file = file(uri);
            // A missing file gives an empty cursor, which is the failure case for missing.spklab.
            if (file.exists())
                cursor.newRow().add("_size", file.length()).add("_display_name", uri.getLastPathSegment()).add("mime_type", getType(uri));
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only .jpg names report an image type; every other name is application/octet-stream.
            return uri.getLastPathSegment().endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is parsed as given, so the same method serves reads and writes.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Handles the deleteDocument call that DocumentsContract makes, with the document's
            // URI under "uri" in the extras.
            if ("android:deleteDocument".equals(method))
                file(extras.getParcelable("uri")).delete();
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
