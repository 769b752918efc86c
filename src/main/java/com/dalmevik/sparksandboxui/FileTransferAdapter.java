package com.dalmevik.sparksandboxui;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs downloads and uploads on AsyncTasks and reports the results through native callbacks.
 * Progress is one static value shared by all transfers.
 */
public class FileTransferAdapter {
	
	private static final String TAG = "FileTransferAdapter" ;
	private static FileTransferAdapter sharedInstance = null;
	private static double fileProgress = 0.0;
	private String fileDestination = "";
	
	private FileTransferAdapter() {
	}
	
	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static FileTransferAdapter getInstance() {
		if (sharedInstance == null) {
            Log.i("JAVA FileTransferAdapter", "CREATING instance");
			sharedInstance = new FileTransferAdapter();
		}
		return sharedInstance;
	}
	
	/**
	 * Returns true at once; the outcome arrives only through onDownloadCompleted. The destination
	 * is kept in a field that each task copies when it is created.
	 */
	public boolean downloadFile(String urlToDownload, String absoluteFileLocation ) {
		
        Log.i("JAVA FileTransferAdapter", "DOWNLOADINGN FILE");
		fileDestination = absoluteFileLocation;
		new DownloadFile().execute(urlToDownload);
		
		return true;

	}
	
	/**
	 * 	Upload a file to given location. 
	 * 	If no location is given, it is uploaded to filepicker
	 */
	public boolean uploadFile(String absoluteLocalFileLocation, String urlToUploadTo) {
		// Returns true at once; the outcome arrives only through onUploadCompleted.
		new UploadFile().execute(absoluteLocalFileLocation, urlToUploadTo);
		return true;		
	}	
	
	public boolean uploadToFilePicker(String absoluteLocalFileLocation) {
		// With only a path given, the task uses its default URL.
		new UploadFile().execute(absoluteLocalFileLocation);
		return true;		
	}

	/**
	 * Ranges from 0.0 to 1.0. Failure and cancellation also set 1.0, so 1.0 alone does not mean
	 * success.
	 */
	public double getProgress() {
		return fileProgress;
	}

	/**
	 * Callback when a download has finished
	 * @param success Status of the operation. True if Successful. False if not.
	 * @param fileLocation Absolute file path of where it was downloaded locally.
	 */
	public native void onDownloadCompleted(boolean success, String fileLocation);
		
	/**
	 * Callback when the upload of a file has finished
	 * @param success True if successful. False if not.
	 * @param jsonResponse The response body from the server, or "failure" if the upload failed
	 */
	public native void onUploadCompleted(boolean success, String jsonResponse);

	
	
	
	
	/**
	 * Streams the URL body into fileDestination in 1024-byte chunks and publishes whole-percent
	 * progress.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

	    // this download's destination, so that a later downloadFile call does not redirect it
	    private final String fileDestination = FileTransferAdapter.this.fileDestination;

	    @Override
	    protected String doInBackground(String... sUrl) {
	        try {
	            URL url = new URL(sUrl[0]);
	            URLConnection connection = url.openConnection();
	            connection.connect();
 
	            // The server's content length sets the percentage. For example, 512 of 2048 bytes
	            // publishes 25. Without a length (-1) no percentage is published.
	            int fileLength = connection.getContentLength();

	            // download the file
	            InputStream input = new BufferedInputStream(url.openStream());
	            OutputStream output = new FileOutputStream(fileDestination);

	            byte data[] = new byte[1024];
	            long total = 0;
	            int count;
	            while ((count = input.read(data)) != -1) {
	                total += count;
	                // publishing the progress....
	                if (fileLength > 0)
	                    publishProgress((int) (total * 100 / fileLength));
	                output.write(data, 0, count);
	            }

	            output.flush();
	            output.close();
	            input.close();
	            fileProgress = 1.0;
	            // This callback runs on the background thread, not the UI thread.
	            onDownloadCompleted(true, fileDestination);
	            Log.i("JAVA FileTransferAdapter", "DOWNLOAD FINISHED!");

	        } catch (Exception e) {
	            Log.i("JAVA FileTransferAdapter", "DOWNLOAD FAILED!");
	            // Progress is set to 1.0 so that a poller sees the transfer as ended.
	            fileProgress = 1.0;
	            onDownloadCompleted(false, fileDestination);
	        }
			return null;

	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        fileProgress = 0.0;  
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	        // For example, 37 becomes 0.37.
	        fileProgress = progress[0]/100.0f;
            Log.i("JAVA FileTransferAdapter", "Download Percentage At : "+fileProgress*100+"%" );
	    }
		@Override
		protected void onCancelled() {
			super.onCancelled();
			fileProgress = 1.0; 
			onDownloadCompleted(false, fileDestination);
		}

	}

	
	
	
	
	/**
	 * Posts the raw file as application/octet-stream. The arguments are the local path and an
	 * optional target URL.
	 */
	private class UploadFile extends AsyncTask<String, Integer, String> {
		   @Override
		    protected String doInBackground(String... pathAndUrl) {

			   // Path to the file you wish to upload.
		       String localPath = pathAndUrl[0];
			   File fileToUpload = new File(localPath);
			   	// By default we post it to filepicker
		       String urlToUploadTo = "https://www.filepicker.io/api/store/S3?key=YOUR_FILEPICKER_API_KEY&filename="+fileToUpload.getName(); 
			   
			   //If we specified an input URL then include that as well
		       if( (pathAndUrl.length > 1) && (pathAndUrl[1] != null) && (pathAndUrl[1].length() != 0) )
		    	   urlToUploadTo = pathAndUrl[1] ;
		 
					  Log.i("JAVA FileTransferAdapter", "Attempting to upload file at path: "+localPath);
					  
		       
               try { 
                    // Calling onCancelled directly reports the failure from the background thread.
                    if (!fileToUpload.exists()){
                    	Log.i("JAVA FileTransferAdapter", "File To Upload Doesn't even exist! Cancelling Upload Operation!");
                    	onCancelled();
                    	return null;
                    }

                    FileInputStream localFileInputStream = new FileInputStream(fileToUpload);
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlToUploadTo).openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    
 		  	    	DataOutputStream serverWriteStream = new DataOutputStream(connection.getOutputStream() );
 		  	    	
 		  	    	// Determine maximum available bytes of the file and choose the smaller value between that and the defined max chunk size 
 		  	    	int bytesAvailable = localFileInputStream.available();
 		  	    	// Chunks are capped at 1 MiB. The buffer is allocated once, at the size of the
 		  	    	// first chunk.
 		  	    	int maxBufferSize = 1024*1024;
 		  	    	int bufferSize = Math.min(bytesAvailable, maxBufferSize);
 		  	    	
 		  	    	// Start reading local file chunk by chunk;
 		  	    	byte[] localChunkBuffer = new byte[bufferSize];
 		  	    	int bytesRead = localFileInputStream.read(localChunkBuffer, 0, bufferSize);
 		  	    	int totalUploaded = 0; 		  	    	
 		  	    	Log.i("JAVA FileTransferAdapter", "Original File Size  : "+fileToUpload.length());
 		  	    	
 		  	    	// Loops that reads chunk by chunk and writes them to the output stream
 		  	    	while (bytesRead > 0)
 		  	    	{
 		  	    		// writes the buffered bytes into the stream
 		  	    		serverWriteStream.write(localChunkBuffer, 0, bytesRead);
 		  	    		totalUploaded += bytesRead; 
 		  	    		
 		  	    		// Read Local File chunk by Chunk again
 		  	    		bytesAvailable = localFileInputStream.available();
 		  	    		bufferSize = Math.min(bytesAvailable, maxBufferSize);
 		  	    		bytesRead = localFileInputStream.read(localChunkBuffer, 0, bufferSize);

 		                Log.i("JAVA FileTransferAdapter", "Bytes Read : "+bytesRead );
 		                Log.i("JAVA FileTransferAdapter", "Buffer Size  : "+localChunkBuffer.length );
 		                Log.i("JAVA FileTransferAdapter", "Bytes Available  : "+bytesAvailable );

 		                // Post the progress update
 		                publishProgress((int)  ( (totalUploaded*100L)/fileToUpload.length() ) );
 		  	    	}
 		  	    	
 		  	    	// Read Response as well
    	            BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    	            String responseString = "";
    	            
    	            String line = "";

    	            // Collect Response 
    	            while((line = responseReader.readLine()) != null) {
    	            	Log.i("JAVA FileTransferAdapter", "Decoded Response String  : "+line );
    	            	// Lines are joined without separators.
    	            	responseString += line;
    	            }
    	            
    	            responseReader.close();
	                Log.i("JAVA FileTransferAdapter", "Return JSON is  : "+responseString );
	                
	                fileProgress = 1.0; 
	                // This callback runs before the streams are closed and on the background
	                // thread.
	                FileTransferAdapter.this.onUploadCompleted(true, responseString);
	                
	                Log.i("JAVA FileTransferAdapter", "Server Response Code :" + connection.getResponseCode());
 		  	    	Log.i("JAVA FileTransferAdapter", "Server Response Message :" + connection.getResponseMessage());
 		  	    	
		            Log.i("JAVA FileTransferAdapter", "Upload FINISHED!");
		            // Cleanup
                    localFileInputStream.close();
                    serverWriteStream.flush();
                    serverWriteStream.close();
                    		  	    	
 		  	    } catch (Exception e) {
	                // Any exception, such as a network error or a file read error, reports
	                // "failure".
	                fileProgress = 1.0;
	                FileTransferAdapter.this.onUploadCompleted(false, "failure");
		            Log.i("JAVA FileTransferAdapter", "Upload FAILED! Exception!");
		        }
				return null;

		    }
		 
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        fileProgress = 0.0;  
		    }
		 
		    @Override
		    protected void onProgressUpdate(Integer... progress) {
		        super.onProgressUpdate(progress);
		        fileProgress = progress[0]/100.0f;
	            Log.i("JAVA FileTransferAdapter", "Upload Percentage At : "+fileProgress*100+"%" );
		    }
			@Override
			protected void onCancelled() {
				super.onCancelled();
				fileProgress = 1.0; 
				FileTransferAdapter.this.onUploadCompleted(false, "failure");
				Log.i("JAVA FileTransferAdapter", "Upload FAILED! Cancelled!");
			}

		}

	
	
}
