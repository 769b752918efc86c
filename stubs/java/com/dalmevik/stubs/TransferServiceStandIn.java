/*
 * Stand-in for the email transfer service (https://transfer.example/lxi), which can't be had here.
 * It is not the product's service: it does the part the app relies on. An HTTPS server for
 * POST /lxi that parses the multipart/form-data body EmailFilesWorker sends, refuses a request
 * without an Authorization header (401) or without a non-empty email field or an attachment (400),
 * stores the attachment and the addresses in a new folder under the outbox, and answers one line
 * of JSON naming what it stored. JDK only.
 *
 * The build makes its certificate (target/stubs/server.p12, PKCS12, password "changeit", alias
 * transfer, CN/SAN transfer.example) and, for the test JVM, a hosts file that maps transfer.example
 * to 127.0.0.1 and a trust store holding the certificate (build/android.sh, surefire's argLine).
 * The tests start and stop it in-process; to run it alone (root or CAP_NET_BIND_SERVICE for 443):
 *   java stubs/java/com/dalmevik/stubs/TransferServiceStandIn.java [keystore [outbox [port]]]
 */
package com.dalmevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TransferServiceStandIn {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpsServer server;
    private final Path outbox;

    private TransferServiceStandIn(HttpsServer server, Path outbox) {
        this.server = server;
        this.outbox = outbox;
    }

    /** Listens on 127.0.0.1:port with the keystore's key; messages go to folders in outbox. */
    public static TransferServiceStandIn start(int port, Path keystore, Path outbox)
            throws IOException, GeneralSecurityException {
        Files.createDirectories(outbox);
        HttpsServer server = listen(port, keystore);
        TransferServiceStandIn standIn = new TransferServiceStandIn(server, outbox);
        server.createContext("/lxi", standIn::handle);
        server.start();
        return standIn;
    }

    /** An HTTPS server, not yet started, on 127.0.0.1:port with the keystore's key. */
    static HttpsServer listen(int port, Path keystore) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error(405, "POST only"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null) {
                reply(exchange, 401, error(401, "Authorization required"));
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
            if (type == null || !type.startsWith("multipart/form-data") || !boundary.find()) {
                reply(exchange, 400, error(400, "multipart/form-data expected"));
                return;
            }

            Map<String, byte[]> fields = new HashMap<>();
            String fileName = parse(body, boundary.group(1), fields);
            String email = fields.containsKey("email") ? new String(fields.get("email"), StandardCharsets.UTF_8) : "";
            if (email.isBlank()) {
                reply(exchange, 400, error(400, "email field missing"));
                return;
            }
            if (fileName == null) {
                reply(exchange, 400, error(400, "attachment missing"));
                return;
            }

            Path message = Files.createTempDirectory(outbox, "message-");
            Path attachment = message.resolve(fileName);
            Files.write(attachment, fields.get("attachment"));
            Files.write(message.resolve("addresses"), email.getBytes(StandardCharsets.UTF_8));
            reply(exchange, 200, "{\"status\":\"OK\", \"statusCode\":200, \"stored\":{\"attachment\":\"" + json(attachment.toString())
                    + "\", \"bytes\":" + fields.get("attachment").length + ", \"addresses\":\"" + json(email)
                    + "\", \"user\":\"" + json(user(auth)) + "\"}}");
        }
    }

    /**
     * Splits a multipart body into fields by name; returns the attachment's file name (its last
     * path segment, URL-decoded), or null when there is none.
     */
    private static String parse(byte[] body, String boundary, Map<String, byte[]> fields) {
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        String fileName = null;
        int start = text.indexOf(delimiter);
        while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
            int headers = text.indexOf("\r\n", start) + 2;
            int content = text.indexOf("\r\n\r\n", headers);
            int end = text.indexOf("\r\n" + delimiter, content);
            if (headers < 2 || content < 0 || end < 0)
                break;
            String head = text.substring(headers, content);
            Matcher name = NAME.matcher(head);
            if (name.find()) {
                fields.put(name.group(1), text.substring(content + 4, end).getBytes(StandardCharsets.ISO_8859_1));
                Matcher file = FILENAME.matcher(head);
                if (name.group(1).equals("attachment") && file.find()) {
                    Path path = Paths.get(URLDecoder.decode(file.group(1), StandardCharsets.UTF_8)).getFileName();
                    fileName = path == null || path.toString().matches("\\.*") ? "attachment" : path.toString();
                }
            }
            start = end + 2;
        }
        return fileName;
    }

    private static String user(String auth) {
        if (!auth.startsWith("Basic "))
            return "";
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.contains(":") ? pair.substring(0, pair.indexOf(':')) : pair;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String error(int code, String message) {
        return "{\"status\":\"ERROR\", \"statusCode\":" + code + ", \"statusMessage\":\"" + message + "\"}";
    }

    static String json(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        Path keystore = Paths.get(args.length > 0 ? args[0] : "target/stubs/server.p12");
        Path outbox = Paths.get(args.length > 1 ? args[1] : "target/stubs/outbox");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(port, keystore, outbox);
        System.out.println("Transfer service stand-in: https://127.0.0.1:" + port + "/lxi, outbox " + outbox.toAbsolutePath());
    }
}
