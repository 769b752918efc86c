/*
 * Uploads one local file, with the recipient list, locale and device serial, as a
 * multipart/form-data POST over HTTPS and reports byte progress while the file streams. doWork
 * reads the input Data and writes each text part through sendField and the file through sendFile.
 * It then reads the server's reply. mTotalSize and mCurrentProgress are shared with sendFile, so
 * doWork resets them before any bytes are sent. Each caught failure still ends in Result.success,
 * with the reply or an error JSON string under EXTRA_RESPONSE.
 */
package com.dalmevik.utils.android;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import static java.nio.charset.StandardCharsets.UTF_8;

public class EmailFilesWorker extends Worker {
    private final static String TAG = "EmailFilesWorker";
    public static final String EXTRA_EMAILS = "EMAILS";
    public static final String EXTRA_FILE_PATH = "FILEPATH";
    public static final String EXTRA_AUTH = "AUTH";
    public static final String EXTRA_RESPONSE = "RESPONSE";
    public static final String EXTRA_DEVICE_SERIAL_NUMBER = "SERIAL_NUMBER";

    /**
     * Count of file bytes written so far. sendFile adds each read's count and reports the total
     * against mTotalSize, the file length taken at the start of doWork.
     */
    private Long mCurrentProgress = 0L;

    private Long mTotalSize = 0L;

    public EmailFilesWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @Override
    public Result doWork() {
        HttpsURLConnection connection = null;
        int responseCode = HttpsURLConnection.HTTP_OK;
        String emails = getInputData().getString(EXTRA_EMAILS);
        String auth = getInputData().getString(EXTRA_AUTH);
        String filePath = getInputData().getString(EXTRA_FILE_PATH);
        String serialNumber = getInputData().getString(EXTRA_DEVICE_SERIAL_NUMBER);
        emails = emails.replace(" ", "");
        mTotalSize = new File(filePath).length();
        mCurrentProgress = 0L;
        // Reports 0 of mTotalSize before the connection opens, so progress for this run starts
        // from zero.
        WorkerConstants.sendProgressSync(this, mTotalSize, mCurrentProgress);

        String country = Locale.getDefault().toString();
        String finalResponse = null;
        try {
            URL url = new URL("https://transfer.example/lxi");

            String boundary = UUID.randomUUID().toString();

            byte[] lineEnd = "\r\n".getBytes(UTF_8);
            byte[] doubleHyphens = "--".getBytes(UTF_8);

            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // A chunk length of 0 means the default chunk size. The body is streamed as it is
            // written instead of being buffered whole, so no content length is needed in advance.
            connection.setChunkedStreamingMode(0);
            connection.setRequestMethod("POST");

            // auth is placed after "Basic " exactly as given, so the caller must supply the
            // already encoded credentials.
            connection.setRequestProperty("Authorization", "Basic " + auth);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);


            // Each part starts with "--", the boundary and a CRLF, followed by its headers from
            // sendField or sendFile. The parts go in the order email, country, device, attachment.
            BufferedOutputStream writer = new BufferedOutputStream(connection.getOutputStream());
            writer.write(doubleHyphens);
            writer.write(boundary.getBytes(UTF_8));
            writer.write(lineEnd);
            sendField(writer, "email", emails);
            writer.write(doubleHyphens);
            writer.write(boundary.getBytes(UTF_8));
            writer.write(lineEnd);
            sendField(writer, "country", country);
            writer.write(doubleHyphens);
            writer.write(boundary.getBytes(UTF_8));
            writer.write(lineEnd);
            sendField(writer, "device", serialNumber);
            writer.write(doubleHyphens);
            writer.write(boundary.getBytes(UTF_8));
            writer.write(lineEnd);

            try (BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(filePath))) {
                sendFile(writer, "attachment", fileInputStream, filePath);
            }
            //Write a closing delimiter
            writer.write(doubleHyphens);
            writer.write(boundary.getBytes(UTF_8));
            writer.write(doubleHyphens);
            writer.flush();
            // Closing the stream completes the chunked request body before the response is read.
            writer.close();

            /**
             * Now read the response
             */
            responseCode = connection.getResponseCode();

            // Any status other than 200 becomes an IOException, so it takes the same error path as
            // a failed write, with responseCode holding the server's status.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Invalid response from server: " + responseCode);
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            StringBuilder responseText = new StringBuilder();
            // readLine drops line breaks, so a reply split across lines is joined into one string
            // without them.
            while ((line = rd.readLine()) != null) {
                responseText.append(line);
            }
            finalResponse = responseText.toString();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            finalResponse = "{\"status\":\"ERROR\", \"statusCode\":666, \"statusMessage\": \"Failed to establish a connection.\"}";
        } catch (final IOException e) {
            e.printStackTrace();
            // The reported status is whatever responseCode holds when the exception is thrown.
            // After a non-200 reply, that is the reply's status.
            finalResponse = "{\"status\":\"ERROR\", \"statusCode\":" + responseCode + ", \"statusMessage\": \"getResponseCode return something other than HTTP_OK\"}";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return Result.success(new Data.Builder().putString(EXTRA_RESPONSE, finalResponse).build());
    }

    /**
     * Sends a file the associated form field name
     *
     * @param writer the output stream of the connection
     * @param name   the name associated to the file's "Content Disposition" field
     * @param filein input stream from the file to upload
     * @param fileName file name shown to the receiver
     * @throws IOException
     */
    private void sendFile(final OutputStream writer, final String name, final InputStream filein, final String fileName) throws IOException {
        // Both names pass through URLEncoder, so the full path goes out escaped: "/sdcard/a b.txt"
        // becomes "%2Fsdcard%2Fa+b.txt". The blank line after the header marks where the raw file
        // bytes begin.
        writer.write(("Content-Disposition: form-data; name=\"" + URLEncoder.encode(name, "UTF-8") + "\"" + "; filename=\"" + URLEncoder.encode(fileName, "UTF-8") + "\"\r\n\r\n").getBytes(UTF_8));
        final byte[] bytes = new byte[8192];
        int read;
        // Copies in reads of up to 8192 bytes until end of stream. A 20000-byte file read as 8192,
        // 8192 and 3616 bytes reports progress of 8192, 16384 and 20000.
        while ((read = filein.read(bytes)) != -1) {
            mCurrentProgress += read;
            writer.write(bytes, 0, read);
            WorkerConstants.sendProgressSync(this, mTotalSize, mCurrentProgress);
        }
        writer.write(("\r\n").getBytes(UTF_8));

    }

    /**
     * Sends a plain text field
     *
     * @param writer the output stream of the connection
     * @param name   the name associated to the field's "Content Disposition" field
     * @param value  the content of this field
     * @throws IOException
     */
    private void sendField(final OutputStream writer, final String name, final String value) throws IOException {
        // Only the field name is URL-encoded. The value goes out as raw UTF-8 bytes after the
        // blank line, followed by the CRLF that ends the part.
        writer.write(("Content-Disposition: form-data; name=\"" + URLEncoder.encode(name, "UTF-8") + "\"\r\n\r\n").getBytes(UTF_8));
        writer.write(value.getBytes(UTF_8));
        writer.write(("\r\n").getBytes(UTF_8));
    }
}
