/*
 * Removes the temporary copies of an externally opened file from the application temp folder that
 * FileAdapter reports. The file keeps one base name and may carry any of three extensions, and
 * clearFiles checks each of them in turn.
 */
package com.dalmevik.sparksandboxui;

import java.io.File;

public class LoadExperimentActivity {

	private static String TAG = LoadExperimentActivity.class.getSimpleName();
	private static final String EXTERNAL_FILE_NAME = "external_file";
	private static final String SPK_FILE_HINT = "Version:";
	private static final String SPK2_FILE_HEADER = "sPK";
	private static final String SPKLAB_EXTENSION = "spklab";
	private static final String SPK_EXTENSION = "spk";
	private static final String SPK2_EXTENSION = "spk2";
	
	/**
	 * A file is deleted only if it exists, and the result of delete is ignored, so missing files
	 * or failed deletes raise nothing.
	 */
	public static void clearFiles() {
		FileAdapter fileAdapter = FileAdapter.getInstance();
		String appTempFolder = fileAdapter.getApplicationTempPath();
	  	File tmpFolder = new File(appTempFolder);
        
        // For example, this builds external_file.spk, and the next two checks build
        // external_file.spk2 and external_file.spklab.
        File spkFile = new File(tmpFolder, EXTERNAL_FILE_NAME + "." + SPK_EXTENSION);
        if (spkFile.exists()) {
        	spkFile.delete();
        }

        File spk2File = new File(tmpFolder, EXTERNAL_FILE_NAME + "." + SPK2_EXTENSION);
        if (spk2File.exists()) {
        	spk2File.delete();
        }

        File spklabFile = new File(tmpFolder, EXTERNAL_FILE_NAME + "." + SPKLAB_EXTENSION);
        if (spklabFile.exists()) {
        	spklabFile.delete();
        }
	}
	
}
