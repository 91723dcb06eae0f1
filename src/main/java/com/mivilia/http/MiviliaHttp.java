/*
 * Exposes two network actions to the WebView, and each one runs on Cordova's thread pool so the
 * bridge thread is not held during I/O. "download" streams a GET response into a partial file in
 * the app cache. While it writes, it hashes the bytes with SHA-256 and sends percentage progress
 * through a kept callback, then checks the optional expected hash and size and renames the partial
 * file onto the final APK path. "request" sends any method, headers and UTF-8 body, follows
 * redirects itself, and returns status, headers, body text and final URL as JSON. A failure in
 * either action reaches the callback as "ExceptionClass: message".
 */
package com.mivilia.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge de red para Mivilia. Dos modos:
 *
 *  - download(req): GET por streaming a <cache>/mivilia.apk.part, con progreso y hash.
 *  - request(req):  cualquier método/cabeceras/cuerpo y seguimiento MANUAL de
 *                   redirecciones.
 */
public class MiviliaHttp extends CordovaPlugin {

    /**
     * Limit on the buffered response body in request: 40 MiB. Going past it aborts the call with
     * "response-too-large".
     */
    private static final int MAX_BYTES = 40 * 1024 * 1024;
    /**
     * Limit on streamed download bytes: 150 MiB. It is checked after each write, so the part file
     * can hold up to one 64 KiB buffer beyond it before "too_big" is thrown.
     */
    private static final long MAX_DOWNLOAD = 150L * 1024 * 1024;
    /**
     * Redirects are followed only while hop < 5, so at most five are followed over six
     * connections. A 3xx on the sixth connection is returned to the caller as the response.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Returning true tells Cordova the action is known, and the result comes later on cb from the
     * pool thread. Any other action returns false and is reported to JS as invalid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) {
        if ("download".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                // args[0] must be a JSON object, otherwise getJSONObject throws into the catch
                // below. download sends its own progress and final success on cb.
                try { download(args.getJSONObject(0), cb); }
                catch (Exception e) {
                    cb.error(e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            });
            return true;
        }
        if ("request".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                // request returns the whole result object, which is sent once as a non-kept
                // success.
                try { cb.success(request(args.getJSONObject(0))); }
                catch (Exception e) {
                    cb.error(e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            });
            return true;
        }
        return false;
    }

    private void download(JSONObject o, CallbackContext cb) throws Exception {
        // Por streaming, con tope de MAX_DOWNLOAD bytes.
        String url = o.getString("url");
        // The expected hash is lowercased because the digest below is written as lowercase hex. An
        // empty or absent value turns the hash check off.
        String want = o.optString("sha256", "").toLowerCase();
        // A missing or zero size turns the size check off.
        long wantSize = o.optLong("size", 0);
        if (!url.startsWith("https://") && !url.startsWith("http://"))
            throw new IllegalArgumentException("bad_url");

        File dir = cordova.getContext().getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache is used instead.
        if (dir == null) dir = cordova.getContext().getCacheDir();
        // Bytes go to the .part file, so mivilia.apk is only replaced after every check passes.
        File part = new File(dir, "mivilia.apk.part");
        File dest = new File(dir, "mivilia.apk");

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Here HttpURLConnection follows redirects itself, unlike request, which does it by hand.
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        try {
            // Only 200 is accepted. Any other status, 206 and 304 included, fails before the part
            // file is opened.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            // This is -1 when the server sends no Content-Length, and then no progress is ever
            // sent.
            long total = c.getContentLengthLong();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long got = 0;
            // last starts at -1 so the first chunk always emits a progress event, even when it
            // rounds to 0%.
            int last = -1;
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    got += n;
                    if (got > MAX_DOWNLOAD) throw new IOException("too_big");
                    if (total > 0) {
                        // Uses long arithmetic. Example: total 1,000,000 and got 65,536 gives
                        // 6553600/1000000 = 6, and a new event goes out only when this whole
                        // percentage changes.
                        int pct = (int) (got * 100 / total);
                        if (pct != last) {
                            last = pct;
                            PluginResult pr = new PluginResult(PluginResult.Status.OK,
                                new JSONObject().put("progress", pct));
                            // The callback is kept so later progress events and the final success
                            // still reach the same JS callback.
                            pr.setKeepCallback(true);
                            cb.sendPluginResult(pr);
                        }
                    }
                }
                // Volcar a disco antes de verificar y renombrar.
                out.getFD().sync();
            }
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            // A hash or size mismatch deletes the part file and fails with "integrity", leaving
            // any earlier mivilia.apk untouched.
            if ((!want.isEmpty() && !want.equals(hex.toString())) ||
                (wantSize > 0 && got != wantSize)) {
                part.delete();
                throw new IOException("integrity");
            }
            // How File.renameTo treats an existing target depends on the platform, so the old APK
            // is removed first.
            if (dest.exists()) dest.delete();
            if (!part.renameTo(dest)) throw new IOException("rename_failed");
            cb.success(new JSONObject()
                .put("path", "file://" + dest.getAbsolutePath())
                .put("size", got)
                .put("sha256", hex.toString()));
        } finally {
            // Runs on every path, errors included, and releases the connection.
            c.disconnect();
        }
    }

    /**
     * Petición HTTP(S) arbitraria.
     * Input:  { url, method, headers: {k:v}, body?, timeout? (ms, entre 1000 y 120000) }
     * Output: { status, headers, text, url }
     */
    private JSONObject request(JSONObject o) throws Exception {
        String url = o.getString("url");
        // The method is uppercased, so "post" works, and the GET/HEAD checks below compare against
        // uppercase names.
        String method = o.optString("method", "GET").toUpperCase();
        // The timeout is clamped to 1000..120000 ms and used for both connect and read. Example:
        // 500 gives 1000, 300000 gives 120000, and a missing value gives 20000.
        int timeout = Math.max(1000, Math.min(120000, o.optInt("timeout", 20000)));
        JSONObject headers = o.optJSONObject("headers");
        // A missing key or a JSON null both mean no body.
        String body = (o.has("body") && !o.isNull("body")) ? o.getString("body") : null;

        // The first URL's host decides where Authorization and Cookie headers may go on later
        // hops. The comparison ignores case.
        String firstHost = new URL(url).getHost();
        // Seguimiento MANUAL de redirecciones, hasta MAX_REDIRECTS saltos.
        for (int hop = 0; hop <= MAX_REDIRECTS; ++hop) {
            // Each hop opens a fresh connection to the current url.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(timeout);
                c.setReadTimeout(timeout);
                // HttpURLConnection rejects methods outside its fixed set, such as PATCH, with
                // ProtocolException, which reaches JS as an error.
                c.setRequestMethod(method);
                if (headers != null) {
                    for (Iterator<String> it = headers.keys(); it.hasNext();) {
                        String k = it.next();
                        // The caller's headers are sent again on every hop, but credentials only
                        // to the first host: a redirect to another host drops them.
                        if (!c.getURL().getHost().equalsIgnoreCase(firstHost)
                                && ("Authorization".equalsIgnoreCase(k) || "Cookie".equalsIgnoreCase(k))) continue;
                        c.setRequestProperty(k, headers.getString(k));
                    }
                }
                // A body given with GET or HEAD is not sent.
                if (body != null && !"GET".equals(method) && !"HEAD".equals(method)) {
                    c.setDoOutput(true);
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    // Fixed-length mode sends Content-Length and streams the bytes without
                    // buffering them first.
                    c.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = c.getOutputStream();
                    out.write(bytes);
                    out.close();
                }
                // This call sends the request and reads the status line.
                int status = c.getResponseCode();
                // A 3xx without Location, or one arriving when no hops remain, falls through and
                // is returned like any other response.
                if (status >= 300 && status < 400 && c.getHeaderField("Location") != null
                        && hop < MAX_REDIRECTS) {
                    url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                    // 301, 302 and 303 switch to GET and drop the body. 307 and 308 keep the
                    // method and body.
                    if (status == 301 || status == 302 || status == 303) { method = "GET"; body = null; }
                    continue;
                }
                // For 4xx and 5xx the body comes from the error stream, which can be null, hence
                // the check below.
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] chunk = new byte[16384];
                    int n;
                    while ((n = in.read(chunk)) > 0) {
                        buf.write(chunk, 0, n);
                        // Checked after each write, so the buffer can briefly hold up to one 16
                        // KiB chunk beyond MAX_BYTES.
                        if (buf.size() > MAX_BYTES) throw new Exception("response-too-large");
                    }
                    in.close();
                }
                JSONObject outHeaders = new JSONObject();
                // Header names are lowercased, and a repeated header keeps only its last value.
                // The null key, which holds the status line, is skipped.
                for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
                    if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty())
                        outHeaders.put(e.getKey().toLowerCase(), e.getValue().get(e.getValue().size() - 1));
                JSONObject res = new JSONObject();
                res.put("status", status);
                res.put("headers", outHeaders);
                // The body is decoded as UTF-8 whatever charset the response declares.
                res.put("text", new String(buf.toByteArray(), StandardCharsets.UTF_8));
                // This is the URL after any redirects that were followed.
                res.put("url", url);
                return res;
            } finally {
                // Also runs when a redirect hop hits continue, so each hop's connection is closed.
                c.disconnect();
            }
        }
        throw new Exception("too-many-redirects");
    }
}
