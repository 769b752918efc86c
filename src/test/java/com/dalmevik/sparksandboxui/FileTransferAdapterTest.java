/*
 * Starts a JDK HttpServer on a free loopback port before each test. It has three handlers: a
 * fixed-length body, the same body sent chunked, and an upload endpoint that keeps the request
 * body and answers with its length as JSON. Each test starts a transfer, then polls through
 * AppLauncher until the engine has received the completion callback, and compares the bytes on
 * both sides. A missing download and a missing upload file must both report failure in the
 * callback.
 */
package com.dalmevik.sparksandboxui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/** Downloads from and uploads to a URL, here a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferAdapterTest {

    /**
     * 5000 bytes filled from a fixed seed, so the content is the same on every run and both sides
     * compare against it.
     */
    private final byte[] data = new byte[5000];
    /**
     * Set on the server's handler thread and read on the test thread, hence the atomic reference.
     */
    private final AtomicReference<byte[]> received = new AtomicReference<>();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        new Random(14).nextBytes(data);
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data.bin", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.createContext("/chunked", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, so the client sees no content
            // length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.createContext("/store", exchange -> {
            received.set(exchange.getRequestBody().readAllBytes());
            // For the 5000-byte upload the reply is {"stored":5000}, which the engine callback
            // must carry verbatim.
            byte[] reply = ("{\"stored\":" + received.get().length + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing its port before the next test.
        server.stop(0);
    }

    @Test
    public void downloadWritesTheBodyAndTellsTheEngine() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        FileTransferAdapter adapter = FileTransferAdapter.getInstance();
        File destination = new File(activity.getExternalFilesDir(null), "data.bin");

        // downloadFile returns true when the transfer is started; completion arrives later through
        // the engine callback, so the test waits for both the callback and a progress of 1.0.
        assertTrue(adapter.downloadFile(url + "/data.bin", destination.getAbsolutePath()));
        assertTrue(AppLauncher.runUntil(() -> AppLauncher.engineReceived("onDownloadCompleted(")
                && adapter.getProgress() == 1.0, 60000));
        assertTrue(AppLauncher.engineReceived("onDownloadCompleted(true, " + destination.getAbsolutePath() + ")"));
        assertArrayEquals(data, Files.readAllBytes(destination.toPath()));

        // two downloads asked for at once, the second without a content length
        File first = new File(activity.getExternalFilesDir(null), "first.bin");
        File second = new File(activity.getExternalFilesDir(null), "second.bin");
        // The second download is started right after the first, and checking both files afterwards
        // shows that neither overwrote the other.
        adapter.downloadFile(url + "/data.bin", first.getAbsolutePath());
        adapter.downloadFile(url + "/chunked", second.getAbsolutePath());
        assertTrue(AppLauncher.runUntil(() -> AppLauncher.engineReceived("onDownloadCompleted(true, " + second.getAbsolutePath() + ")")
                && adapter.getProgress() == 1.0, 60000));
        assertArrayEquals(data, Files.readAllBytes(first.toPath()));
        assertArrayEquals(data, Files.readAllBytes(second.toPath()));

        File missing = new File(activity.getExternalFilesDir(null), "missing.bin");
        // The server has no /missing.bin context and answers 404, which the adapter reports as
        // onDownloadCompleted(false, path).
        adapter.downloadFile(url + "/missing.bin", missing.getAbsolutePath());
        assertTrue(AppLauncher.runUntil(() -> AppLauncher.engineReceived("onDownloadCompleted(false, " + missing.getAbsolutePath() + ")"), 60000));
    }

    @Test
    public void uploadPostsTheFileAndHandsTheReplyToTheEngine() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        FileTransferAdapter adapter = FileTransferAdapter.getInstance();
        File file = new File(activity.getExternalFilesDir(null), "run.csv");
        Files.write(file.toPath(), data);

        // uploadFile sends the file's bytes as the request body, and the server's JSON reply
        // becomes the second argument of onUploadCompleted.
        assertTrue(adapter.uploadFile(file.getAbsolutePath(), url + "/store"));
        assertTrue(AppLauncher.runUntil(() -> AppLauncher.engineReceived("onUploadCompleted("), 60000));
        assertTrue(AppLauncher.engineReceived("onUploadCompleted(true, {\"stored\":5000})"));
        assertArrayEquals(data, received.get());
        assertEquals(1.0, adapter.getProgress(), 0);

        // A file that does not exist ends in onUploadCompleted(false, failure), with the literal
        // word failure where the reply would be.
        adapter.uploadFile(new File(activity.getExternalFilesDir(null), "none.csv").getAbsolutePath(), url + "/store");
        assertTrue(AppLauncher.runUntil(() -> AppLauncher.engineReceived("onUploadCompleted(false, failure)"), 60000));
    }
}
