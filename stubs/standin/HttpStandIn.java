// Stand-in for the app's HTTP servers (MDCS file server; other helpers add their endpoints with handle()).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1. {@link #start()} starts it once (any free port) and returns the
 * port; {@link #handle(String, HttpHandler)} adds an endpoint. Built in: the MDCS file server
 * (getUniqueFileId, receiveChunks, checkChunk, mergeChunks, and the merged files under FILES,
 * served with Range).
 */
public final class HttpStandIn {
    public static final String UPLOAD = "/mdcs/fileUploadController/";
    public static final String FILES = "/mdcs/files/";

    private static HttpServer server;
    private static File root;

    private HttpStandIn() {
    }

    public static synchronized int start() {
        return start(0);
    }

    /** Starts the server on the given port (0 = any free port); a second call returns the running port. */
    public static synchronized int start(int port) {
        if (server != null) {
            return port();
        }
        try {
            root = Files.createTempDirectory("standin-http").toFile();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "HttpStandIn");
            t.setDaemon(true);
            return t;
        }));
        handle(UPLOAD + "getUniqueFileId", ex -> reply(ex, 200, "{\"fileId\":\"" + UUID.randomUUID() + "\"}"));
        handle(UPLOAD + "receiveChunks", HttpStandIn::receiveChunk);
        handle(UPLOAD + "checkChunk", HttpStandIn::checkChunk);
        handle(UPLOAD + "mergeChunks", HttpStandIn::mergeChunks);
        handle(FILES, HttpStandIn::serveFile);
        server.start();
        return port();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port" */
    public static String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Adds (or replaces) the endpoint at path (a prefix, as HttpServer contexts are). */
    public static synchronized void handle(String path, HttpHandler handler) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException ignored) {
        }
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                reply(ex, 500, String.valueOf(e));
            } finally {
                ex.close();
            }
        });
    }

    /** The folder where the file server keeps chunks (chunks/fileId/n) and merged files (files/fileId/name). */
    public static File dataDir() {
        return root;
    }

    public static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    public static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The query parameters and, for a url-encoded POST, the form fields. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), map);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(readBody(ex), StandardCharsets.UTF_8), map);
        }
        return map;
    }

    private static void parseForm(String s, Map<String, String> map) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static File chunkFile(String fileId, String chunk) {
        return new File(new File(root, "chunks/" + safe(fileId)), safe(chunk));
    }

    private static String safe(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new IllegalArgumentException("bad name " + name);
        }
        return name;
    }

    /** multipart/form-data: text fields fileId, chunk; the chunk's bytes in part "file". */
    private static void receiveChunk(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            reply(ex, 400, "not multipart");
            return;
        }
        byte[] body = readBody(ex);
        byte[] delim = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] data = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + 4;
            int to = next - 2; // the CRLF before the delimiter
            int n = head.indexOf("name=\"");
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            if (head.contains("filename=")) {
                data = java.util.Arrays.copyOfRange(body, from, to);
            } else {
                fields.put(name, new String(body, from, to - from, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        if (data == null || fields.get("fileId") == null || fields.get("chunk") == null) {
            reply(ex, 400, "missing fileId, chunk or file");
            return;
        }
        File f = chunkFile(fields.get("fileId"), fields.get("chunk"));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        reply(ex, 200, "{\"result\":\"1\"}");
    }

    private static void checkChunk(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        File f = chunkFile(p.get("fileId"), p.get("chunk"));
        boolean ok = f.isFile() && String.valueOf(f.length()).equals(p.get("chunkSize"));
        reply(ex, 200, "{\"isExist\":\"" + (ok ? "1" : "0") + "\"}");
    }

    /** Joins chunks 1..chunkNums into files/fileId/fileName; result "-1" when there are none or one is missing. */
    private static void mergeChunks(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String fileId = safe(p.get("fileId"));
        String fileName = safe(p.get("fileName"));
        int chunks = Integer.parseInt(p.get("chunkNums"));
        if (chunks < 1) {
            reply(ex, 200, "{\"result\":\"-1\",\"url\":\"\"}");
            return;
        }
        for (int i = 1; i <= chunks; i++) {
            if (!chunkFile(fileId, String.valueOf(i)).isFile()) {
                reply(ex, 200, "{\"result\":\"-1\",\"url\":\"\"}");
                return;
            }
        }
        File out = new File(root, "files/" + fileId + "/" + fileName);
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            for (int i = 1; i <= chunks; i++) {
                Files.copy(chunkFile(fileId, String.valueOf(i)).toPath(), os);
            }
        }
        String url = url() + FILES + fileId + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        reply(ex, 200, "{\"result\":\"1\",\"url\":\"" + url + "\"}");
    }

    /** GET FILES + fileId/name; "Range: bytes=n-" answers 206 with Content-Range. */
    private static void serveFile(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(FILES.length()).split("/");
        if (parts.length != 2) {
            reply(ex, 404, "not found");
            return;
        }
        File f = new File(root, "files/" + safe(parts[0]) + "/" + safe(parts[1]));
        if (!f.isFile()) {
            reply(ex, 404, "not found");
            return;
        }
        long len = f.length();
        long from = 0;
        boolean partial = false;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                reply(ex, 416, "");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
            partial = true;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(partial ? 206 : 200, len - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }
    }

    /** Puts a file on the file server (as if another member had uploaded it) and returns its url. */
    public static String putFile(String fileId, String fileName, byte[] content) throws IOException {
        File out = new File(root, "files/" + safe(fileId) + "/" + safe(fileName));
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), content);
        return url() + FILES + fileId + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
