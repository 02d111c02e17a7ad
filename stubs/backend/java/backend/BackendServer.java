// Stand-in of the app's REST backend for tests and local runs. It listens on 127.0.0.1 only,
// keeps its state in memory (fresh per start, seeded from /backend/seed.json) and answers every
// path the app calls, whatever host the app named: requests are told apart by path only.
//   java -cp <classes>:gson-2.10.1.jar backend.BackendServer <port>
//   BackendServer s = BackendServer.start(0); ... s.port() ... s.stop();
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** An answer that is not an envelope: HTML, an image, a redirect, a 304. */
    static final class Raw {
        final int code; final String type; final byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
        Raw(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        static Raw html(int code, String html) { return new Raw(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }
    }

    /** A failure the app reads from the envelope: {"status":status,"error":{"code":code,"msg":msg}}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http, status, code;
        Fail(int status, int code, String msg) { this(200, status, code, msg); }
        Fail(int http, int status, int code, String msg) { super(msg); this.http = http; this.status = status; this.code = code; }
    }

    static final class Part {
        final String name, filename, type; final byte[] bytes;
        Part(String name, String filename, String type, byte[] bytes) { this.name = name; this.filename = filename; this.type = type; this.bytes = bytes; }
        String text() { return new String(bytes, StandardCharsets.UTF_8); }
    }

    /** One request: path, query and form parameters (repeatable), multipart parts, headers. */
    static final class Req {
        final HttpExchange ex; final String method, path, base; final byte[] body;
        final Map<String, List<String>> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        final List<Part> parts = new ArrayList<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            base = "http://" + host;
            parse(ex.getRequestURI().getRawQuery(), query);
            body = ex.getRequestBody().readAllBytes();
            String ct = header("Content-Type");
            ct = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
            if (ct.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8), form);
            else if (ct.startsWith("multipart/")) multipart(header("Content-Type"));
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        /** First value of a form field, else of a query parameter; null when absent. */
        String param(String name) {
            List<String> l = all(name);
            return l.isEmpty() ? null : l.get(0);
        }

        List<String> all(String name) {
            List<String> l = new ArrayList<>(form.getOrDefault(name, List.of()));
            l.addAll(query.getOrDefault(name, List.of()));
            for (Part p : parts) if (p.name.equals(name) && p.filename == null) l.add(p.text());
            return l;
        }

        String text() { return new String(body, StandardCharsets.UTF_8); }

        static void parse(String raw, Map<String, List<String>> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {   // the app sends some values unencoded
                return s;
            }
        }

        private void multipart(String contentType) {
            String boundary = null;
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
            }
            if (boundary == null) throw new Fail(400, 400, "multipart body without a boundary");
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // closing delimiter
                start += 2;                                                                           // CRLF
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2;                                                                   // CRLF before the delimiter
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
                String name = null, filename = null, type = "application/octet-stream";
                for (String line : head.split("\r\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        name = attr(line, "name");
                        filename = attr(line, "filename");
                    } else if (lower.startsWith("content-type:")) type = line.substring(13).trim();
                }
                if (name != null) parts.add(new Part(name, filename, type, content));
                pos = next;
            }
        }

        private static String attr(String line, String key) {
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
            }
            return null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    interface Handler { Object handle(Req r) throws Exception; }

    private final HttpServer server;
    private final ExecutorService pool;
    final Data data;
    final Api api;

    private BackendServer(int port) throws IOException {
        data = new Data();
        api = new Api(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a fresh stand-in on 127.0.0.1 (port 0 = any free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port);
        System.out.println("backend stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    private void serve(HttpExchange ex) throws IOException {
        int http; String type; byte[] out; Map<String, String> extra = Map.of();
        try {
            Req r = new Req(ex);
            Object result;
            synchronized (data) {
                result = api.route(r);
            }
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                http = raw.code; type = raw.type; out = raw.body; extra = raw.headers;
            } else {
                http = 200; type = "application/json; charset=utf-8";
                out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
                if (result instanceof Map && ((Map<?, ?>) result).get("etag") != null)
                    extra = Map.of("ETag", "\"" + ((Map<?, ?>) result).get("etag") + "\"");
            }
        } catch (Fail f) {
            http = f.http; type = "application/json; charset=utf-8";
            out = GSON.toJson(Api.error(f.status, f.code, f.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            http = 500; type = "application/json; charset=utf-8";
            out = GSON.toJson(Api.error(500, 500, "stand-in failure: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        extra.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean noBody = http == 304 || http == 204 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(http, noBody ? -1 : out.length);
        if (!noBody) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        ex.close();
    }
}
