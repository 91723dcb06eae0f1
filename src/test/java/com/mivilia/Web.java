package com.mivilia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A local HTTP origin for the tests, and a plain client for the plug-ins' own servers. */
public final class Web implements AutoCloseable {
    public final HttpServer server;

    public Web() throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public Web on(String path, HttpHandler h) {
        server.createContext(path, h);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void reply(HttpExchange x, int status, String type, byte[] body) throws java.io.IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        // HttpServer reads -1 as "no body follows", while 0 would mean a chunked body of unknown
        // length, so an empty reply such as a redirect is sent as -1.
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    public static void reply(HttpExchange x, int status, String text) throws java.io.IOException {
        reply(x, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    @Override public void close() { server.stop(0); }

    /** One plain request: status, headers and body. */
    public static final class Res {
        public int status;
        public Map<String, java.util.List<String>> headers;
        public byte[] body;
        public String text() { return new String(body, StandardCharsets.UTF_8); }
        public String header(String n) {
            // Names are compared without case, and only the first value is returned. The null key
            // that HttpURLConnection uses for the status line never matches, because
            // equalsIgnoreCase(null) is false.
            for (Map.Entry<String, java.util.List<String>> e : headers.entrySet())
                if (n.equalsIgnoreCase(e.getKey())) return e.getValue().get(0);
            return null;
        }
        public org.json.JSONObject json() throws org.json.JSONException { return new org.json.JSONObject(text()); }
    }

    public static Res call(String method, String url, String body, String... headers) throws Exception {
        return call(method, url, body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers);
    }

    public static Res call(String method, String url, byte[] body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(30000);
        // Redirects are left unfollowed, so callers see the 3xx status and its Location
        // themselves.
        c.setInstanceFollowRedirects(false);
        // Headers come as name, value pairs; the i + 1 bound drops a trailing name that has no
        // value.
        for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            c.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length header instead of buffering or
            // chunking the body.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
        }
        Res r = new Res();
        r.status = c.getResponseCode();
        r.headers = c.getHeaderFields();
        // From 400 up the body is on the error stream, because getInputStream throws for those
        // statuses; getErrorStream can be null, which leaves the body empty.
        InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A HEAD reply carries no body, so nothing is read for it.
        if (in != null && !"HEAD".equals(method)) { in.transferTo(b); in.close(); }
        r.body = b.toByteArray();
        c.disconnect();
        return r;
    }

    public static Res get(String url, String... headers) throws Exception {
        return call("GET", url, (byte[]) null, headers);
    }
}
