/*
 * Tests FileAdapter.emailFile against a transfer service started on port 443, with the test's key
 * store and a temporary folder as its outbox. Each test launches the app, writes a file, sends it
 * and polls the engine log tag until the expected count of replies beginning with REPLY appears.
 * The first test checks the stored attachment and address list, the JSON reply and at least one
 * progress script evaluated in the WebView. The second test sends three requests that must fail:
 * one refused by the service, one with no server listening and one through an unresolvable proxy.
 * The asserts expect nothing to be stored for any of the three.
 */
package com.dalmevik.utils.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;
import com.dalmevik.caldavo.Spark.R;
import com.dalmevik.sparksandboxui.FileAdapter;
import com.dalmevik.stubs.TransferServiceStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

/** Emailing a data file through the transfer service's stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class EmailFilesWorkerTest {

    /**
     * replies() keeps only log lines with this prefix, so a list's size counts the replies
     * received so far.
     */
    private static final String REPLY = "onEmailServiceComplete(";

    /**
     * The service stores each message as a subfolder holding the attachment and an "addresses"
     * file; a new empty folder is made for each test.
     */
    @Rule
    public TemporaryFolder outbox = new TemporaryFolder();

    @Test
    public void anEmailedFileReachesTheOutboxAndTheEngineGetsTheReply() throws Exception {
        // The credentials are read from system properties, and the success reply echoes the user
        // name set here.
        System.setProperty("spark.engine.user", "lab");
        System.setProperty("spark.engine.password", "secret");
        TransferServiceStandIn service = TransferServiceStandIn.start(443, Paths.get("target/stubs/server.p12"), outbox.getRoot().toPath());
        try {
            MainActivity activity = AppLauncher.launch().get();
            WebView page = AppLauncher.mainFragment(activity).getView().findViewById(R.id.WebView);
            // The fixed seed keeps the 20 * 1024 = 20480 random bytes the same on every run; this
            // is the byte count the reply must report.
            byte[] data = new byte[20 * 1024];
            new Random(13).nextBytes(data);
            File file = new File(activity.getExternalFilesDir(null), "run 1.csv");
            Files.write(file.toPath(), data);

            FileAdapter.getInstance().emailFile(file.getAbsolutePath(), "a@example.com, b@example.com");
            // Progress scripts can be overwritten by later ones before the loop looks, so the last
            // script is sampled on every poll; the set drops repeats and keeps the order they were
            // seen in.
            Set<String> scripts = new LinkedHashSet<>();
            assertTrue(AppLauncher.runUntil(() -> {
                scripts.add(shadowOf(page).getLastEvaluatedJavascript());
                return replies().size() == 1;
            }, 60000));

            File[] messages = outbox.getRoot().listFiles();
            assertEquals(1, messages.length);
            File stored = new File(messages[0], "run 1.csv");
            assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
            // The addresses are expected to be joined without the space that follows the comma in
            // the request.
            assertEquals("a@example.com,b@example.com", new String(Files.readAllBytes(new File(messages[0], "addresses").toPath()), "UTF-8"));
            assertEquals(REPLY + "{\"status\":\"OK\", \"statusCode\":200, \"stored\":{\"attachment\":\"" + stored
                    + "\", \"bytes\":20480, \"addresses\":\"a@example.com,b@example.com\", \"user\":\"lab\"}})", replies().get(0));
            // The regex requires a numeric progress value inside an updateProgressBar CustomEvent
            // dispatch.
            assertTrue(scripts.toString(), scripts.stream().anyMatch(script -> script != null
                    && script.matches("window\\.dispatchEvent\\(new CustomEvent\\('updateProgressBar', \\{detail: \\{progress:[0-9.]+\\}\\}\\)\\);")));
        } finally {
            // Stopping in finally frees port 443 even when an assertion fails.
            service.stop();
        }
    }

    /** The error JSON reaches the engine: refused by the service, no server, the name unresolvable. */
    @Test
    public void failuresReachTheEngineAsErrorJson() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        File file = new File(activity.getExternalFilesDir(null), "run.csv");
        Files.write(file.toPath(), new byte[100]);

        TransferServiceStandIn service = TransferServiceStandIn.start(443, Paths.get("target/stubs/server.p12"), outbox.getRoot().toPath());
        try {
            // No address: the service refuses the request.
            email(file, "", 1);
        } finally {
            service.stop();
        }
        assertEquals(REPLY + "{\"status\":\"ERROR\", \"statusCode\":400, \"statusMessage\": \"getResponseCode return something other than HTTP_OK\"})", replies().get(0));

        // Nobody listens: the worker's error JSON keeps the initial 200.
        email(file, "a@example.com", 2);
        assertEquals(REPLY + "{\"status\":\"ERROR\", \"statusCode\":200, \"statusMessage\": \"getResponseCode return something other than HTTP_OK\"})", replies().get(1));

        // transfer.example stays mapped for this JVM (-Djdk.net.hosts.file, cached lookups), so the
        // name that fails to resolve is that of the proxy the connection must go through.
        System.setProperty("https.proxyHost", "unresolvable.invalid");
        // The proxy properties are cleared in finally so that later requests in the JVM connect
        // directly.
        System.setProperty("https.proxyPort", "3128");
        try {
            email(file, "a@example.com", 3);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // A failed connection is expected to report code 666 with its own message.
        assertEquals(REPLY + "{\"status\":\"ERROR\", \"statusCode\":666, \"statusMessage\": \"Failed to establish a connection.\"})", replies().get(2));
        // None of the three failures may leave a message in the outbox.
        assertEquals(0, outbox.getRoot().list().length);
    }

    /**
     * The reply count passed in is cumulative across the test, so successive calls wait for 1, 2
     * and then 3 replies.
     */
    private static void email(File file, String addresses, int replies) {
        FileAdapter.getInstance().emailFile(file.getAbsolutePath(), addresses);
        assertTrue(AppLauncher.runUntil(() -> replies().size() == replies, 60000));
    }

    /**
     * Log order is kept, so index n is the reply to the (n+1)th request.
     */
    private static List<String> replies() {
        return ShadowLog.getLogsForTag(AppLauncher.ENGINE).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(REPLY)).collect(Collectors.toList());
    }
}
