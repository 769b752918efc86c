/*
 * Tests StorageUtils and the storage JSON the page gets through its JavaScript bridge. The first
 * test replaces the storage volume list with three volumes and checks which of them getStorageInfo
 * lists, and how. The second test builds a run folder and writes it into a document tree backed by
 * FolderTreeProvider, checking that an existing name is not overwritten. It then checks that
 * authorization needs a persisted tree permission whose path holds the volume UUID.
 */
package com.dalmevik.utils.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;
import com.dalmevik.caldavo.Spark.R;
import com.dalmevik.caldavo.Spark.ui.main.MainViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    /** A document tree kept in a folder; a document's id is its path below that folder. */
    public static class FolderTreeProvider extends DocumentsProvider {
        /**
         * Static because Robolectric creates the provider instance; the test sets it before
         * creation, and every document id is a path below it.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            // mkdir and createNewFile return false when the name already exists, and that false
            // becomes FileNotFoundException. This is how the tree refuses a name that is already
            // present.
            File file = new File(root, parentId + "/" + name);
            try {
                if (!(DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile()))
                    throw new FileNotFoundException(name);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            // The new id extends the parent's id, which keeps ids as nested paths for
            // isChildDocument.
            return parentId + "/" + name;
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(root, id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // The slash keeps "sd" from matching a sibling such as "sdx", while every path below
            // "sd" counts as a child when a tree URI names a document other than its root.
            return id.startsWith(parentId + "/");
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return null;
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            return null;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            return null;
        }
    }

    @Test
    public void pageGetsTheMountedVolumesAsJson() {
        MainActivity activity = AppLauncher.launch().get();
        StorageManager storage = activity.getSystemService(StorageManager.class);
        // The default volumes are removed so only the three added below can appear in the JSON.
        shadowOf(storage).resetStorageVolumeList();
        // One mounted removable volume, one unmounted removable volume and a mounted primary
        // volume with no UUID.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", new File("/storage/1234-ABCD"), "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("1234-ABCD").build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", new File("/storage/5678-EF01"), "USB drive",
                Process.myUserHandle(), Environment.MEDIA_UNMOUNTED).setIsRemovable(true).setFsUuid("5678-EF01").build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", new File("/storage/emulated/0"), "Internal",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setFsUuid(null).build());

        // The bridge is read from the WebView under the name "javascriptBridge", as the page would
        // reach it.
        MainViewModel bridge = (MainViewModel) shadowOf(AppLauncher.mainFragment(activity).getView()
                .<android.webkit.WebView>findViewById(R.id.WebView)).getJavascriptInterface("javascriptBridge");
        // The primary volume comes first even though it was added last; it is named "Internal SD
        // card" with number -1 and uuid "null", the unmounted drive is left out, and the SD card
        // gets number 1.
        assertEquals("[{ \"name\" : \"Internal SD card\", \"path\" :\"/storage/emulated/0\", \"number\" :\"-1\", \"label\" :\"Internal\", \"uuid\" :\"null\"},"
                + "{ \"name\" : \"SD card\", \"path\" :\"/storage/1234-ABCD\", \"number\" :\"1\", \"label\" :\"SD card\", \"uuid\" :\"1234-ABCD\"}]",
                bridge.getStorageInfo());
    }

    @Test
    public void folderIsWrittenIntoTheDocumentTree() throws IOException {
        MainActivity activity = AppLauncher.launch().get();
        ContentResolver resolver = activity.getContentResolver();
        File run = new File(activity.getFilesDir(), "Run 1");
        run.mkdirs();
        // Casting i to a byte wraps every 256, so the 3000 bytes are not all alike and a partial
        // or shifted copy would fail the comparison.
        byte[] lab = new byte[3000];
        for (int i = 0; i < lab.length; i++)
            lab[i] = (byte) i;
        Files.write(new File(run, "a.spklab").toPath(), lab);
        Files.write(new File(run, "b.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        FolderTreeProvider.root = activity.getCacheDir();
        // The "sd" folder is the root document of the tree URI built below.
        new File(FolderTreeProvider.root, "sd").mkdir();
        ProviderInfo info = new ProviderInfo(); // as a DocumentsProvider must be declared
        info.authority = "test.documents";
        // DocumentsProvider refuses to attach unless it is exported, grants URI permissions and is
        // guarded by MANAGE_DOCUMENTS for both reading and writing.
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderTreeProvider.class).create(info);
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.documents", "sd");

        // The target is the tree's root document "sd", so the folder is created as "sd/Run 1".
        StorageUtils.writeFileToStorage(resolver, run.getPath(), DocumentsContract.buildDocumentUriUsingTree(tree, "sd"), "Run 1", 0);
        assertArrayEquals(lab, Files.readAllBytes(new File(FolderTreeProvider.root, "sd/Run 1/a.spklab").toPath()));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Files.readAllBytes(new File(FolderTreeProvider.root, "sd/Run 1/b.png").toPath()));
        // A name the tree refuses leaves its document as it was.
        StorageUtils.writeFileToStorage(resolver, new File(run, "b.png").getPath(), DocumentsContract.buildDocumentUriUsingTree(tree, "sd/Run 1"), "a.spklab", 0);
        // The earlier bytes of a.spklab remain, so the refused write left the existing document
        // unchanged.
        assertArrayEquals(lab, Files.readAllBytes(new File(FolderTreeProvider.root, "sd/Run 1/a.spklab").toPath()));

        // Only a persisted tree whose path holds the volume's UUID authorizes it.
        assertFalse(StorageUtils.isSelectedExternalStorageAuthorized(resolver, "1234-ABCD"));
        // The external storage document id is the volume UUID followed by a colon, the form the
        // check looks for.
        resolver.takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-ABCD:"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertTrue(StorageUtils.isSelectedExternalStorageAuthorized(resolver, "1234-ABCD"));
        // A permission on one volume must not authorize another.
        assertFalse(StorageUtils.isSelectedExternalStorageAuthorized(resolver, "5678-EF01"));
    }
}
