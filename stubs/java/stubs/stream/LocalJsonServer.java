/*
 * The HTTP part the two stream search stand-ins share: a JSON server on 127.0.0.1 and a free port
 * that hands each GET to answer() with its decoded query (a key may repeat) and request headers.
 */
package stubs.stream;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class LocalJsonServer {

    static final Gson GSON = new Gson();

    private HttpServer server;

    /** An answer other than 200: the status and the JSON body the real service sends with it. */
    static class Reply extends RuntimeException {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(String.valueOf(status));
            this.status = status;
            this.body = body;
        }
    }

    /** Reads a data file from the stand-ins' data folder, "ixritec.backendData" (default stubs/data). */
    static JsonObject data(String file) {
        Path path = Path.of(System.getProperty("ixritec.backendData", "stubs/data"), file);
        try {
            return GSON.fromJson(Files.readString(path), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("stream data not readable: " + path.toAbsolutePath(), e);
        }
    }

    abstract Object answer(String path, Map<String, List<String>> query, Headers headers);

    /** The service's own answer to a malformed parameter. */
    abstract Reply badRequest(String message);

    /** Starts on 127.0.0.1 and a free port; returns the base URL, e.g. "http://127.0.0.1:PORT/". */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            if (!ex.getRequestMethod().equals("GET")) throw new Reply(405, Map.of("error", "Method Not Allowed"));
            synchronized (this) {
                body = answer(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders());
            }
        } catch (NumberFormatException e) {
            Reply r = badRequest(e.getMessage());
            status = r.status;
            body = r.body;
        } catch (Reply r) {
            status = r.status;
            body = r.body;
        }
        byte[] out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            q.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return q;
    }

    static String first(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null ? null : values.get(0);
    }

    /** Every value of a key, comma-separated lists split, blanks dropped. */
    static List<String> all(Map<String, List<String>> q, String key) {
        List<String> out = new ArrayList<>();
        for (String v : q.getOrDefault(key, List.of())) {
            for (String part : v.split(",")) if (!part.isBlank()) out.add(part.trim());
        }
        return out;
    }

    static int number(Map<String, List<String>> q, String key, int fallback, int min, int max) {
        String v = first(q, key);
        if (v == null || v.isEmpty()) return fallback;
        int n = Integer.parseInt(v);
        if (n < min || n > max) throw new NumberFormatException(key + " out of range");
        return n;
    }
}
