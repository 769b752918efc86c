/*
 * Runs the file adapter singleton against the launched activity's real storage under Robolectric.
 * It covers the path getters; writing, appending, copying, moving and removing; folder listing;
 * and the path helpers. It also covers the storage permission flow for folder listing below API
 * 33, zipping and unzipping including entries whose path leaves the destination, and saving
 * screenshots from data URLs and reading them back as Base64. Sharing goes through a chooser with
 * content URIs from the app's file provider. Listings come back as newline-separated names
 * prefixed by D for a directory or F for a file, or as one E-prefixed message in place of a
 * listing.
 */
package com.dalmevik.sparksandboxui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileAdapterTest {

    @Test
    public void fileOperationsWorkOnDisk() {
        MainActivity activity = AppLauncher.launch().get();
        FileAdapter files = FileAdapter.getInstance();

        // Each path getter must match the directory the activity itself reports in the same
        // Robolectric environment.
        String root = activity.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(root, files.getApplicationRootFilePath());
        assertEquals(activity.getExternalFilesDir("www").getAbsolutePath(), files.getApplicationHtmlFilePath());
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), files.getApplicationTempPath());
        assertEquals(activity.getExternalFilesDir("BundleResources").getAbsolutePath(), files.getApplicationResourcesPath());
        assertEquals(activity.getExternalFilesDir("BundleResources/Experiments").getAbsolutePath(), files.getApplicationExperimentsPath());
        assertEquals(Environment.getExternalStoragePublicDirectory("CALDAVO/SPARKvue").getAbsolutePath(), files.getApplicationDocumentsPath());

        String a = root + "/t/a";
        assertTrue(files.createDirectory(a + "/sub"));
        // readTextFile ends every line with a newline, so "one\ntwo" plus "\nthree" reads back as
        // three newline-terminated lines.
        assertTrue(files.write(a + "/z.txt", "one\ntwo"));
        assertTrue(files.append(a + "/z.txt", "\nthree"));
        assertTrue(files.write(a + "/sub/y.txt", "why"));
        assertEquals("one\ntwo\nthree\n", files.readTextFile(a + "/z.txt"));
        // Entries are joined by newlines with no trailing one; in this case the directory comes
        // before the file.
        assertEquals("Dsub\nFz.txt", files.getFolderContents(a));

        // copy takes the whole tree, so the nested sub/y.txt appears under the new root.
        assertTrue(files.copy(a, root + "/t/c"));
        assertEquals("why\n", files.readTextFile(root + "/t/c/sub/y.txt"));
        assertTrue(files.move(root + "/t/c", root + "/t/d"));
        assertFalse(files.exists(root + "/t/c"));
        // Moving a path that no longer exists returns false.
        assertFalse(files.move(root + "/t/c", root + "/t/e"));
        assertEquals("Dsub\nFz.txt", files.getFolderContents(root + "/t/d"));
        assertTrue(files.remove(root + "/t/d/z.txt"));
        assertFalse(files.exists(root + "/t/d/z.txt"));
        // remove also deletes a non-empty directory; d still holds sub/y.txt here.
        assertTrue(files.remove(root + "/t/d"));
        assertFalse(files.exists(root + "/t/d"));
        assertEquals("Da", files.getFolderContents(root + "/t"));

        // The extension is taken after the last period; a name without one, or ending in one,
        // gives an empty string.
        assertEquals("spklab", files.getFileExtension("/x/run.1.spklab"));
        assertEquals("", files.getFileExtension("/x/run"));
        assertEquals("", files.getFileExtension("/x/run."));
        assertEquals("run.spk2", files.getLastPathComponent("/x/y/run.spk2"));
        // A trailing separator is added only when missing, so both forms give "/x/y/".
        assertEquals("/x/y/", files.getDelimitedPath("/x/y"));
        assertEquals("/x/y/", files.getDelimitedPath("/x/y/"));
    }

    @Test
    public void folderContentsReportStoragePermissionPendingThenDenied() {
        MainActivity activity = AppLauncher.launch().get();
        FileAdapter files = FileAdapter.getInstance();
        String root = activity.getExternalFilesDir(null).getAbsolutePath();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Storage permission is asked for below API 33 only; the only served android-all is 35.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is overwritten by reflection and restored in the
        // finally block, which keeps later tests on the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            // The first listing starts the permission request and returns the pending message
            // instead of a listing.
            assertEquals("EPermission Request Pending", files.getFolderContents(root));
            assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

            // With request code 5 and both permissions denied, the next listing reports the denial
            // once, and the one after it asks again and is pending.
            activity.onRequestPermissionsResult(5, storage, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            assertEquals("EPermission Request Denied", files.getFolderContents(root));
            assertEquals("EPermission Request Pending", files.getFolderContents(root));

            // The permissions are granted in the shadow before the result arrives, so the
            // following listing reads the real root, which holds the BundleResources folder.
            shadowOf(activity.getApplication()).grantPermissions(storage);
            activity.onRequestPermissionsResult(5, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertTrue(files.getFolderContents(root).contains("DBundleResources"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void zipWritesAnArchiveThatUnzipsToTheSameTree() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        FileAdapter files = FileAdapter.getInstance();
        String root = activity.getExternalFilesDir(null).getAbsolutePath();
        // Builds exp with a top-level file and a nested EPUB/covers/cover.png, the path the
        // first-page lookup below returns.
        files.createDirectory(root + "/exp/EPUB/covers");
        files.write(root + "/exp/a.txt", "alpha");
        files.write(root + "/exp/EPUB/covers/cover.png", "png bytes");

        assertTrue(files.zipFileAtPath(root + "/exp", root + "/exp.spklab"));
        // Progress reads 1.0 once zipFileAtPath has returned.
        assertEquals(1.0, files.getZipProgress(), 0);
        // The archive's first byte is 's'; the archive built by hand in the next test starts with
        // the same byte before its zip stream.
        assertEquals('s', Files.readAllBytes(new File(root, "exp.spklab").toPath())[0]);
        // Zipping a source that does not exist returns false.
        assertFalse(files.zipFileAtPath(root + "/none.txt", root + "/none.spklab"));

        // Entries keep the source folder name, so exp/a.txt lands under all/exp.
        assertTrue(files.unzipFile(root + "/exp.spklab", root + "/all/"));
        assertEquals("alpha\n", files.readTextFile(root + "/all/exp/a.txt"));
        assertEquals("png bytes\n", files.readTextFile(root + "/all/exp/EPUB/covers/cover.png"));

        // Extracts only the named entry; the listing shows a.txt alone, without the EPUB folder.
        assertTrue(files.unzipSpecificFile(root + "/exp.spklab", "exp/a.txt", root + "/one/"));
        assertEquals("Fa.txt", files.getFolderContents(root + "/one/exp"));

        files.zipFileAtPath(root + "/exp", root + "/exp.spk2");
        // The cover image is unzipped under cover/ with its entry path kept, and its full path is
        // returned.
        assertEquals(root + "/cover/exp/EPUB/covers/cover.png", files.unzipFirstPageImageForEpubAtPath(root + "/exp.spk2", root + "/cover"));
        assertEquals("png bytes\n", files.readTextFile(root + "/cover/exp/EPUB/covers/cover.png"));
        assertEquals(1.0, files.getZipProgress(), 0);
    }

    @Test
    public void entriesOutsideTheDestinationAreRefused() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        FileAdapter files = FileAdapter.getInstance();
        String root = activity.getExternalFilesDir(null).getAbsolutePath();
        // The entry climbs three levels out of two folders, so it resolves to evil.png in the
        // destination's parent, the root here.
        String entry = "EPUB/covers/../../../evil.png";
        try (FileOutputStream out = new FileOutputStream(root + "/slip.spk2")) {
            // The 's' byte goes before the zip stream, matching the archives zipFileAtPath
            // produces.
            out.write('s');
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry(entry));
            zip.write("evil".getBytes());
            // finish completes the archive without closing the stream, which the try block closes.
            zip.finish();
        }

        // Full and single-entry extraction both throw SecurityException, while the cover lookup
        // reports "error"; none of them leaves evil.png in the root.
        assertThrows(SecurityException.class, () -> files.unzipFile(root + "/slip.spk2", root + "/in/"));
        assertThrows(SecurityException.class, () -> files.unzipSpecificFile(root + "/slip.spk2", entry, root + "/in/"));
        assertEquals("error", files.unzipFirstPageImageForEpubAtPath(root + "/slip.spk2", root + "/in"));
        assertFalse(files.exists(root + "/evil.png"));
    }

    @Test
    public void screenshotsAreSavedAndReadBackAsBase64() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        FileAdapter files = FileAdapter.getInstance();
        String shots = activity.getExternalFilesDir(null).getAbsolutePath() + "/shots/";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 3 PNG encoded as Base64 without line breaks is the payload of the data URLs
        // below.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        assertTrue(files.saveScreenshotToDisk("data:image/png;base64," + data, shots + "a.png"));
        // The same PNG data is saved under a JPG name with a JPEG header, and decoding its height
        // shows the file is a readable image.
        assertTrue(files.saveScreenshotToDisk("data:image/jpeg;base64," + data, shots + "b.JPG"));
        // An empty payload returns false and leaves no file behind.
        assertFalse(files.saveScreenshotToDisk("data:image/png;base64,", shots + "c.png"));
        assertFalse(files.exists(shots + "c.png"));
        Bitmap saved = BitmapFactory.decodeFile(shots + "a.png");
        assertEquals(4, saved.getWidth());
        assertEquals(3, BitmapFactory.decodeFile(shots + "b.JPG").getHeight());

        // getImageDataBase64 returns the file's bytes as Base64, which decode back to a
        // 4-pixel-wide image.
        byte[] read = Base64.decode(files.getImageDataBase64(shots + "a.png"), Base64.DEFAULT);
        assertEquals(4, BitmapFactory.decodeByteArray(read, 0, read.length).getWidth());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on Android
        // A missing file yields an empty string.
        assertEquals("", files.getImageDataBase64(shots + "none.png"));
    }

    @Test
    public void shareStartsAChooserWithProviderUris() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        FileAdapter files = FileAdapter.getInstance();
        String root = activity.getExternalFilesDir(null).getAbsolutePath();
        files.write(root + "/one.spklab", "first");
        files.write(root + "/two.csv", "second");

        // Two files give ACTION_SEND_MULTIPLE with a URI list and read permission granted on the
        // intent; each URI must open through the content resolver and return the file's text.
        files.share(new String[] {root + "/one.spklab", root + "/two.csv"});
        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("first", read(activity, uris.get(0)));
        assertEquals("second", read(activity, uris.get(1)));

        // A file in the external cache directory can be shared too, and a single file gives
        // ACTION_SEND with one EXTRA_STREAM URI.
        String cached = activity.getExternalCacheDir() + "/three.txt";
        files.write(cached, "third");
        files.share(new String[] {cached});
        send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("third", read(activity, send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /**
     * Takes the next started activity, which must be the chooser, and returns the intent it wraps.
     */
    private static Intent chosen(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Checks the content scheme and the sharing provider authority, then reads the URI's bytes as
     * text in the platform default charset.
     */
    private static String read(MainActivity activity, Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        assertEquals("com.dalmevik.caldavo.Spark.sharing.provider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }
}
