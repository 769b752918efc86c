/*
 * Launches MainActivity through AppLauncher and checks its page, expansion-pack deployment, pause
 * handling, broadcast-driven sign-in requests and edit results. Expansion packs are built as
 * one-entry zip files and handed to the activity's private startDeployAssetsService by reflection.
 * The tests then wait by polling both the unpacked file and the unique work "depolyBundleAssets"
 * through WorkManager. Other tests drive the lifecycle through the ActivityController, send
 * broadcasts through LocalBroadcastManager and idle the main looper so they run, and feed activity
 * results through the ShadowActivity.
 */
package com.dalmevik.caldavo.Spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.dalmevik.utils.android.ContentLoaderServiceTest.Documents;
import com.dalmevik.utils.android.UnzipWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheMainFragmentWithItsPage() {
        MainActivity activity = AppLauncher.launch().get();

        // Launching creates the BundleResources folder under the app's external files folder.
        assertTrue(activity.getExternalFilesDir("BundleResources").isDirectory());
        WebView webView = AppLauncher.mainFragment(activity).getView().findViewById(R.id.WebView);
        assertNotNull(webView);
        // The fragment's WebView loads the bundled asset page.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // The engine's log line starts with initializeJNIAdapter( followed by the BundleResources
        // absolute path, so the adapter is handed that folder.
        assertTrue(AppLauncher.engineReceived("initializeJNIAdapter(" + activity.getExternalFilesDir("BundleResources").getAbsolutePath()));
        // The page is drawn over the deploy progress panel and the error text, which stay behind it.
        ViewGroup main = activity.findViewById(R.id.main);
        // ViewGroup draws its children in index order, so the container at the last index is drawn
        // last and lies on top.
        assertEquals(main.getChildCount() - 1, main.indexOfChild(activity.findViewById(R.id.container)));
    }

    @Test
    public void expansionPacksUnpackAndABadPackReportsItsError() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        // The destination passed to install, so entries land relative to it: data/a.txt ends up at
        // content/data/a.txt.
        File content = activity.getExternalFilesDir("");
        File data = new File(content, "data/a.txt");

        // A main pack of version 56 writes "one".
        install(activity, 56, zip("main.56", "data/a.txt", "one"));
        // each pack's work ends before the next is handed on, as in the chain
        assertTrue(AppLauncher.runUntil(() -> "one".equals(read(data)) && finished(activity), 60000));

        // A patch of version 57 overwrites the same entry with "two".
        install(activity, 57, zip("patch.57", "data/a.txt", "two"));
        assertTrue(AppLauncher.runUntil(() -> "two".equals(read(data)) && finished(activity), 60000));

        // The entry "../outside.txt" resolves one folder above the destination; the worker refuses
        // it and logs under the MainActivity tag.
        install(activity, 57, zip("main.57", "../outside.txt", "bad"));
        assertTrue(AppLauncher.runUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(item -> item.msg.equals("UnzipeWorker: zip file doesn't start with destination")), 60000));
        // This is where the refused entry would have landed: the destination's parent.
        assertFalse(new File(content.getParentFile(), "outside.txt").exists());
        // The refused pack wrote nothing, so the patch's content remains.
        assertEquals("two", read(data));
        // Each pack is closed when its work ends, unpacked or refused.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath().endsWith(".obb"));
    }

    @Test
    public void aPatchIsAppliedAfterTheMainPackOfItsVersion() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        File data = new File(activity.getExternalFilesDir(""), "data/a.txt");
        File main = new File(activity.getObbDir(), "main.57.com.dalmevik.caldavo.Spark.obb"); // null: the working folder
        File patch = new File(activity.getObbDir(), "patch.57.com.dalmevik.caldavo.Spark.obb");
        try {
            // Both packs are in place before install, because only the main pack is handed over.
            Files.copy(zip("main.57", "data/a.txt", "one").toPath(), main.toPath());
            Files.copy(zip("patch.57", "data/a.txt", "two").toPath(), patch.toPath());
            // Only the main pack is passed, yet data must end as "two", so the patch of the same
            // version is found in the OBB folder and unpacked after the main pack.
            install(activity, 57, main);
            assertTrue(AppLauncher.runUntil(() -> "two".equals(read(data)), 60000));
        } finally {
            // Deleted in finally so the packs don't remain for later tests, whether or not the
            // wait passed.
            main.delete();
            patch.delete();
        }
    }

    @Test
    public void pauseHoldsAPartialWakeLockAndTellsEngineAndPage() {
        ActivityController<MainActivity> controller = AppLauncher.launch();
        WebView webView = controller.get().findViewById(R.id.WebView);

        controller.pause();
        // getLatestWakeLock is the most recently created lock, the one the pause acquired.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(AppLauncher.engineReceived("onNativePause()"));
        assertEquals("app.onPause();", shadowOf(webView).getLastEvaluatedJavascript());

        // Resume releases that same lock and sends the matching calls to the engine and the page.
        controller.resume();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(AppLauncher.engineReceived("onNativeResume()"));
        assertEquals("app.onResume();", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void sheetsRequestsAreStartedAndTheirResultsBroadcast() {
        ActivityController<MainActivity> controller = AppLauncher.launch();
        MainActivity activity = controller.get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity.getApplicationContext());
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("GOOGLE_SIGN_IN_PARSE_INTENT");
        filter.addAction("AUTHENTICATE_PARSE_INTENT");
        filter.addAction("AUTHENTICATION_DENIED");
        // The receiver records action names in arrival order, which the final assertion compares.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);

        Intent signIn = new Intent("sign.in");
        broadcasts.sendBroadcast(new Intent("GOOGLE_SIGN_IN_REQUEST").putExtra("GOOGLE_SIGN_IN_INTENT", signIn));
        // LocalBroadcastManager delivers through a main-looper handler, so idling is what runs the
        // activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // The activity started the intent carried in the extra, for a result.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("sign.in", started.getAction());
        // An OK result makes the activity broadcast the sign-in parse action.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());

        Intent consent = new Intent("consent");
        broadcasts.sendBroadcast(new Intent("AUTHENTICATE_SHEETS_REQUEST").putExtra("AUTHENTICATE_SHEETS_INTENT", consent));
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("consent", started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        // A second result for the same started intent, this time canceled, yields the denial
        // broadcast after the parse action.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        // Idling delivers the activity's own broadcasts to the receiver above.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("GOOGLE_SIGN_IN_PARSE_INTENT", "AUTHENTICATE_PARSE_INTENT", "AUTHENTICATION_DENIED"), received);

        // A destroyed activity no longer starts the requests.
        controller.pause().stop().destroy();
        broadcasts.sendBroadcast(new Intent("GOOGLE_SIGN_IN_REQUEST").putExtra("GOOGLE_SIGN_IN_INTENT", signIn));
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, the same request starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void anEditResultDeletesTheDocument() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        // Registers the document provider under its authority so the activity can resolve and
        // delete the Uri.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Uri document = Documents.put("old.spklab", new byte[] {1});

        // Started here so the shadow records EDIT_REQUEST_CODE with the intent, and receiveResult
        // passes that code to onActivityResult.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT), MainActivity.EDIT_REQUEST_CODE);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(document));

        assertFalse(Documents.file(document).exists());
    }

    /** Hands a pack to the activity's deploy chain, as checkForResourceUpdates does for an OBB. */
    private static void install(MainActivity activity, int version, File pack) {
        // The private method takes the worker class, the pack version, the pack path and the
        // destination folder.
        ReflectionHelpers.callInstanceMethod(activity, "startDeployAssetsService",
                ClassParameter.from(Class.class, UnzipWorker.class),
                ClassParameter.from(int.class, version),
                ClassParameter.from(String.class, pack.getAbsolutePath()),
                ClassParameter.from(String.class, activity.getExternalFilesDir("").getAbsolutePath()));
    }

    private static boolean finished(MainActivity activity) {
        try {
            // allMatch on an empty list is true, so this also holds before any work is queued;
            // callers pair it with a check of the unpacked file.
            return WorkManager.getInstance(activity).getWorkInfosForUniqueWork("depolyBundleAssets").get()
                    .stream().allMatch(info -> info.getState().isFinished());
        } catch (Exception e) {
            // A failed query counts as not finished, so runUntil keeps polling.
            return false;
        }
    }

    private static File zip(String name, String entry, String text) throws Exception {
        // The name is only the temp file's prefix; the .obb suffix matches the packs.
        File file = File.createTempFile(name, ".obb");
        // Closing the stream writes the zip's central directory, and try-with-resources does this
        // before the file is returned.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Null for a missing or unreadable file makes the equals checks false, so polling
            // continues.
            return null;
        }
    }
}
