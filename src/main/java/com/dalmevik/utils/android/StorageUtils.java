/*
 * Lists mounted storage volumes in two ways and copies files into document trees granted through
 * the Storage Access Framework. getStorageList(Context) queries StorageManager through reflection.
 * getStorageList() starts from the default external storage and adds volumes parsed from
 * /proc/mounts. Both lists put non-removable volumes first and number removable ones from 1, and
 * the two getStorageListString methods render them as JSON arrays. writeFileToStorage copies a
 * local file or directory into a tree, using hasChild to find a free folder name.
 */
package com.dalmevik.utils.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

public class StorageUtils
{
	private final static String TAG = "StorageUtils";
	
	public static String getStorageListString(Context context)
	{
		String jsonString = "[";
		// getStorageList(context) is called again for each index and each bound check, and every
		// call re-reads the volumes through reflection.
		for (int i = 0; i < getStorageList(context).size(); i++) {
			StorageInfo info = getStorageList(context).get(i);
			// number is written as a quoted string, for example "number" :"-1", and a null label
			// or uuid becomes the text null inside quotes.
			jsonString += "{ \"name\" : \"" + info.getDisplayName() + "\", \"path\" :\"" + jsonEscape(info.path) + "\", \"number\" :\"" + info.number + "\", \"label\" :\"" + jsonEscape(info.label) + "\", \"uuid\" :\"" + jsonEscape(info.uuid) + "\"}";
			if (i != getStorageList(context).size() - 1) {
				jsonString += ",";
			}
		}
		jsonString += "]";
		return jsonString;
	}
	
	/**
	 * Escapes backslashes and quotes for a JSON string value; null stays null.
	 */
	private static String jsonEscape(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public static List<StorageInfo> getStorageList(Context context)
	{
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		try
		{
			// The StorageVolume methods are looked up by name. A missing method or failed call is
			// printed, and the volumes gathered so far are returned.
			Class<?> storageVolume = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeListMethod = sm.getClass().getMethod("getVolumeList");
			Method getUserLabelMethod = storageVolume.getMethod("getUserLabel");
			Method getPathMethod = storageVolume.getMethod("getPath");
			Method getStateMethod = storageVolume.getMethod("getState");
			Method getUUIDMethod = storageVolume.getMethod("getUuid");
			Method isRemovableMethod = storageVolume.getMethod("isRemovable");
			Object vols = getVolumeListMethod.invoke(sm);
			int volCount = Array.getLength(vols);
			int cardNumber = 1;
			for (int i = 0; i < volCount; i++)
			{
				Object v = Array.get(vols, i);
				String label = (String)getUserLabelMethod.invoke(v);
				String path = (String)getPathMethod.invoke(v);
				String state = (String) getStateMethod.invoke(v);
				String uuid = (String)getUUIDMethod.invoke(v);
				Boolean removable = (Boolean)isRemovableMethod.invoke(v);
				
				Log.v(TAG, "Found Storage Path = " + path + " with name = " + label + " state = " + state + " uuid = " + uuid + " isRemovable = " + removable);
				// Only volumes in the MEDIA_MOUNTED state are kept. A non-removable volume is
				// inserted at the front with number -1, and removable ones are appended as 1, 2
				// and so on. For example, volumes [internal, card, card] become internal(-1),
				// card(1), card(2). On this path readonly is always false.
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					if (removable == false) {
						list.add(0, new StorageInfo(path, false, removable.booleanValue(), -1,label,uuid));
					} else {
						list.add(new StorageInfo(path, false, removable.booleanValue(), cardNumber++,label,uuid));
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	public static String getStorageListString()
	{
		String jsonString = "[";
		for (int i = 0; i < getStorageList().size(); i++) {
			StorageInfo info = getStorageList().get(i);
			jsonString += "{ \"name\" : \"" + info.getDisplayName() + "\", \"path\" :\"" + jsonEscape(info.path) + "\", \"number\" :\"" + info.number + "\", \"label\" :\"" + jsonEscape(info.label) + "\", \"uuid\" :\"" + jsonEscape(info.uuid) + "\"}";
			if (i != getStorageList().size() - 1) {
				jsonString += ",";
			}
		}
		jsonString += "]";
		return jsonString;
	}
	
	public static List<StorageInfo> getStorageList()
	{
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		String def_path = Environment.getExternalStorageDirectory().getPath();
		boolean def_path_removable = Environment.isExternalStorageRemovable();
		String def_path_state = Environment.getExternalStorageState();
		// Read-only mounts still count as available, and def_path_readonly marks them.
		boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED) || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		
		BufferedReader buf_reader = null;
		HashSet<String> paths = new HashSet<String>();
		int cur_removable_number = 1;
		
		if(def_path_available)
		{
			paths.add(def_path);
			// The default path takes removable number 1 when removable, otherwise -1. It is
			// recorded in paths so that /proc/mounts cannot add it twice.
			list.add(0, new StorageInfo(def_path, def_path_readonly, def_path_removable, def_path_removable?cur_removable_number++:-1,"",""));
		}
		
		try 
		{
			buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			Log.d(TAG,"/proc/mounts");
			while ((line = buf_reader.readLine()) != null) 
			{
				Log.d(TAG,line);
				if(line.contains("vfat") || line.contains("/mnt"))
				{
					// Each line reads "device mount-point fs-type options ...". For
					// "/dev/block/vold/x /mnt/ext vfat rw,nosuid 0 0", the mount point is /mnt/ext
					// and readonly is false, since "ro" is not among the options.
					StringTokenizer tokens = new StringTokenizer(line, " ");
					tokens.nextToken(); //device
					String mount_point = tokens.nextToken(); //mount point
					if(paths.contains(mount_point))
					{
						continue;
					}
					
					tokens.nextToken(); //file system
					List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
					boolean readonly = flags.contains("ro");
					
					// Only vold block devices are taken, excluding secure, asec, obb,
					// device-mapper and tmpfs mounts. Each one is marked removable and numbered
					// after the default path.
					if(		line.contains("/dev/block/vold") && 
							!line.contains("/mnt/secure") && 
							!line.contains("/mnt/asec") && 
							!line.contains("/mnt/obb") && 
							!line.contains("/dev/mapper") && 
							!line.contains("tmpfs"))
					{
						paths.add(mount_point);
						list.add(new StorageInfo(mount_point,readonly, true, cur_removable_number++,"",""));
					}
				}				
			}
		} 
		catch (FileNotFoundException ex) 
		{
			ex.printStackTrace();	
		}
		catch (IOException ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			if (buf_reader != null)
			{
				try 
				{
					buf_reader.close();
				} 
				catch (IOException e) 
				{
				}
			}
		}
		return list;
	}
	
	public static boolean isSelectedExternalStorageAuthorized(ContentResolver  contentResolver, String selectedStoragePathUUID) {
		Uri uri = null;
		List<UriPermission> persistedUriPermissions = contentResolver.getPersistedUriPermissions();
		Iterator<UriPermission> iterator =  persistedUriPermissions.iterator();
		while (iterator.hasNext()) {
			UriPermission permission = iterator.next();
			Log.v(TAG, "PERSISTENT SELECTED UUID = " + selectedStoragePathUUID + " PERMITTED UUID = " + permission.getUri() );
			// A match is any persisted URI whose path contains the UUID as a substring, such as a
			// tree path "/tree/ABCD-1234:" for "ABCD-1234". Only the permission's presence is
			// checked, not its read or write flags.
			if(permission.getUri().getPath().contains(selectedStoragePathUUID)) {
				uri = permission.getUri();
				break;
			}
		}
		return uri != null;
	}
	
	
	/**
	 * Returns the MIME type MimeTypeMap gives for the URL's file extension, or null when it has
	 * none.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}
	
	/**
	 * Whether the tree's document has a child with this display name. A provider that lists no
	 * children has none.
	 */
	private static boolean hasChild(ContentResolver contentResolver, Uri tree, String displayName) {
		Cursor c = contentResolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(tree)),
				new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
		boolean found = false;
		while (c != null && !found && c.moveToNext()) {
			found = displayName.equals(c.getString(0));
		}
		IOUtils.closeQuietly(c);
		return found;
	}
	
	/**
	 * Copies a local file, or a directory with everything under it, into the document tree.
	 * displayName is the name to create and count is the retry suffix, with 0 meaning none.
	 * Failures are printed or dropped instead of thrown.
	 */
	public static void writeFileToStorage(ContentResolver  contentResolver, String file, Uri tree, String displayName, int count) {
		final int BUFFER = 1024;
		Uri newuri = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		File f = new File(file);
		File fout = new File(tree.toString());
		
		if (f.isDirectory()) {
			String displayFoldername = displayName;
			if (count > 0) {
				// With displayName "Photos", count 2 gives "Photos (2)". Each retry below raises
				// count by one, so "Photos", "Photos (1)" and so on are tried in turn.
				displayFoldername = displayName + " (" + count + ")";
			}
			try {
				newuri = DocumentsContract.createDocument(contentResolver, tree, DocumentsContract.Document.MIME_TYPE_DIR, displayFoldername);
				if (newuri == null) {
					// Name already taken: retry with a numbered suffix. Any other failure ends here.
					if (hasChild(contentResolver, tree, displayFoldername))
						writeFileToStorage(contentResolver, file, tree, displayName, count + 1);
				} else {
					String[] fileList = f.list();
					for (int i = 0; i < f.listFiles().length; i++) {
						File inner = new File(f, fileList[i]);
						// Each child keeps its own name, the text after its path's last "/"
						// ("/data/x/a.png" gives "a.png"), and starts at count 0 inside the new
						// folder.
						writeFileToStorage(contentResolver, inner.getAbsolutePath(), newuri, inner.getAbsolutePath().substring(inner.getAbsolutePath().lastIndexOf("/") + 1), 0);
					}
				}
			} catch (FileNotFoundException e) {
			}
		} else {
			String mimeType = "application/octet-stream";
			if (getMimeType(file) != null) {
				mimeType = getMimeType(file);
			}
			// These name checks run after the extension lookup, and the png check runs last. So
			// "a.spk2.png" ends up as image/png, while "b.spk2" becomes application/octet-stream.
			if (displayName.contains("spk2")) {
				mimeType = "application/octet-stream";
			}
			if (displayName.contains("png")) {
				mimeType = "image/png";
			}
			// A document or stream that cannot be had ends the copy of this file.
			try {
				newuri = DocumentsContract.createDocument(contentResolver, tree, mimeType, displayName); 
				if (newuri == null) throw new FileNotFoundException(displayName);
				inputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			try {
				outputStream = contentResolver.openOutputStream(newuri);
				if (outputStream == null) throw new FileNotFoundException(newuri.toString());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// The input file is closed before giving up, because the copy and close steps
				// below are skipped.
				IOUtils.closeQuietly(inputStream);
				return;
			}
			byte data[] = new byte[BUFFER];
			int bytesRead;
			try {
				// Copies 1024 bytes at a time. A read or write error stops the copy, but both
				// streams are still closed below, leaving a partial document.
				while((bytesRead = inputStream.read(data)) > 0) {
					outputStream.write(data, 0, bytesRead);
				}
			} catch (IOException e) {
				e.printStackTrace();				
			}
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Describes one volume found by getStorageList: its path, read-only and removable flags, and
	 * number, which is -1 for non-removable and 1 upward for removable. It also holds label and
	 * uuid, which getStorageList() leaves empty.
	 */
	public static class StorageInfo
	{
		public final String path;
		public final boolean readonly;
		public final boolean removable;
		public final int number;
		public final String label;
		public final String uuid;
		
		StorageInfo(String path, boolean readonly, boolean removable, int number,String label, String uuid)
		{
			this.path = path;
			this.readonly = readonly;
			this.removable = removable;
			this.number = number;
			this.label = label;
			this.uuid = uuid;
		}
		public  String getDisplayName() 
		{
			StringBuilder res = new StringBuilder();
			// A non-removable volume is always "Internal SD card". Removable number 1 is plain "SD
			// card" and number 2 is "SD card 2". Read-only adds " (Read only)", giving for example
			// "SD card (Read only)".
			if (!removable) 
			{
				res.append("Internal SD card");
			} 
			else if (number > 1) 
			{
				res.append("SD card " + number);
			} 
			else 
			{
				res.append("SD card");
			}
			if (readonly) 
			{
				res.append(" (Read only)");
			}
			return res.toString();
		}
	}
}
