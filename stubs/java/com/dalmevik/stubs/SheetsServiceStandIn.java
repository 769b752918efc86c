/*
 * Stand-in for the Google Sheets API (https://sheets.googleapis.com/v4), a host these machines
 * lack. It is not Google's service: it does the part the app relies on. An HTTPS server that
 * refuses a request without a bearer token (401), creates a spreadsheet for POST /v4/spreadsheets
 * (a new id, the title asked for, one tab Sheet1) and stores the rows of
 * POST /v4/spreadsheets/{id}/values:batchUpdate under that spreadsheet's ranges (404 for an unknown
 * id, 400 for a bad body, input option or tab). JDK only; it takes the request bodies gzipped or not.
 *
 * It uses the transfer service stand-in's certificate, which also names sheets.googleapis.com, and
 * the test JVM's hosts file maps that name to 127.0.0.1 (build/android.sh, surefire's argLine). The
 * tests start and stop it in-process and read what it holds with spreadsheets().
 */
package com.dalmevik.stubs;

import static com.dalmevik.stubs.TransferServiceStandIn.json;
import static com.dalmevik.stubs.TransferServiceStandIn.reply;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class SheetsServiceStandIn {

    private static final Pattern VALUES = Pattern.compile("/v4/spreadsheets/([^/]+)/values:batchUpdate");

    /** A spreadsheet: its title and, by range, the rows last written there. */
    public static final class Spreadsheet {
        public final String title;
        public final Map<String, List<Object>> ranges = new ConcurrentHashMap<>();

        private Spreadsheet(String title) {
            this.title = title;
        }
    }

    private final HttpsServer server;
    private final Map<String, Spreadsheet> spreadsheets = new ConcurrentHashMap<>();

    private SheetsServiceStandIn(HttpsServer server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1:port with the keystore's key. */
    public static SheetsServiceStandIn start(int port, Path keystore) throws IOException, GeneralSecurityException {
        HttpsServer server = TransferServiceStandIn.listen(port, keystore);
        SheetsServiceStandIn standIn = new SheetsServiceStandIn(server);
        server.createContext("/v4/spreadsheets", standIn::handle);
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** The spreadsheets made so far, by id. */
    public Map<String, Spreadsheet> spreadsheets() {
        return Collections.unmodifiableMap(spreadsheets);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                in = new GZIPInputStream(in);
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                reply(exchange, 401, error(401, "Request is missing required authentication credential."));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error(405, "POST only"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Matcher values = VALUES.matcher(path);
            try {
                Map<?, ?> request = (Map<?, ?>) new Json(body).value();
                if (path.equals("/v4/spreadsheets"))
                    create(exchange, request);
                else if (values.matches())
                    batchUpdate(exchange, values.group(1), request);
                else
                    reply(exchange, 404, error(404, "Not found: " + path));
            } catch (RuntimeException e) {
                reply(exchange, 400, error(400, "Invalid JSON payload received. " + e.getMessage()));
            }
        }
    }

    private void create(HttpExchange exchange, Map<?, ?> request) throws IOException {
        Object properties = request.get("properties");
        Object title = properties instanceof Map ? ((Map<?, ?>) properties).get("title") : null;
        Spreadsheet spreadsheet = new Spreadsheet(title instanceof String ? (String) title : "Untitled spreadsheet");
        String id = UUID.randomUUID().toString().replace("-", "");
        spreadsheets.put(id, spreadsheet);
        reply(exchange, 200, "{\"spreadsheetId\":\"" + id + "\",\"properties\":{\"title\":\"" + json(spreadsheet.title) + "\"}}");
    }

    private void batchUpdate(HttpExchange exchange, String id, Map<?, ?> request) throws IOException {
        Spreadsheet spreadsheet = spreadsheets.get(id);
        if (spreadsheet == null) {
            reply(exchange, 404, error(404, "Requested entity was not found."));
            return;
        }
        if (!List.of("RAW", "USER_ENTERED").contains(request.get("valueInputOption"))) {
            reply(exchange, 400, error(400, "Invalid valueInputOption: " + request.get("valueInputOption")));
            return;
        }
        Map<String, List<Object>> written = new LinkedHashMap<>();
        int cells = 0;
        for (Object item : (List<?>) request.get("data")) {
            String range = (String) ((Map<?, ?>) item).get("range");
            List<Object> rows = (List<Object>) ((Map<?, ?>) item).get("values");
            // A new spreadsheet has the one tab Sheet1; a range names a tab, then maybe cells after '!'.
            if (!range.split("!", 2)[0].equals("Sheet1")) {
                reply(exchange, 400, error(400, "Unable to parse range: " + range));
                return;
            }
            for (Object row : rows)
                cells += ((List<?>) row).size();
            written.put(range, rows);
        }
        spreadsheet.ranges.putAll(written);
        reply(exchange, 200, "{\"spreadsheetId\":\"" + id + "\",\"totalUpdatedRows\":"
                + written.values().stream().mapToInt(List::size).sum() + ",\"totalUpdatedCells\":" + cells + "}");
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + json(message) + "\"}}";
    }

    /** A JSON reader: objects as maps, arrays as lists, numbers as doubles. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = peek();
            if (c == '{' || c == '[') {
                char end = c == '{' ? '}' : ']';
                Map<String, Object> object = new LinkedHashMap<>();
                List<Object> array = new ArrayList<>();
                at++;
                while (peek() != end) {
                    if (c == '{') {
                        String key = (String) value();
                        take(':');
                        object.put(key, value());
                    } else {
                        array.add(value());
                    }
                    if (peek() != end)
                        take(',');
                }
                at++;
                return c == '{' ? object : array;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if ("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }
                    }
                    s.append(ch);
                }
                at++;
                return s.toString();
            }
            int start = at;
            while (at < text.length() && ",:]} \t\r\n".indexOf(text.charAt(at)) < 0)
                at++;
            String word = text.substring(start, at);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return Double.valueOf(word);
            }
        }

        private char peek() {
            while (Character.isWhitespace(text.charAt(at)))
                at++;
            return text.charAt(at);
        }

        private void take(char c) {
            if (peek() != c)
                throw new IllegalArgumentException("Expected '" + c + "' at " + at);
            at++;
        }
    }
}
