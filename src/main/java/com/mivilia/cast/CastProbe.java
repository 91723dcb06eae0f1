/*
 * Fetches the start of a media URL the way a Cast receiver would and reports what came back as a
 * JSON object. probe() opens one HttpURLConnection per hop with the receiver's User-Agent, Origin
 * and a Range for the first MAX_BODY bytes, and resolves each 3xx Location itself. The first
 * response that is not a redirect fills in status, final URL, content type, CORS header, length
 * and range support, plus the body when it starts like a manifest. Failures instead leave an
 * "error" key of "timeout", "network" or "redirects".
 */
package com.mivilia.cast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stream probe run in Java instead of the WebView: a GET (Range of the first
 * 64 KB) sent with a Cast receiver's User-Agent and Origin, following up to
 * six redirects by hand.
 *
 * Returns status, final URL, headers and, when the response looks like an
 * HLS/DASH manifest, its body.
 */
public final class CastProbe {
    private CastProbe() {}

    /**
     * Sent on every hop so servers answer as they would to a Cast receiver.
     */
    static final String CAST_UA =
        "Mozilla/5.0 (X11; Linux armv7l) AppleWebKit/537.36 (KHTML, like Gecko) "
        + "Chrome/96.0.4664.0 Safari/537.36 CrKey/1.56.500000";
    /**
     * Sent as Origin; the "acao" value returned below shows whether the server's CORS header would
     * admit it.
     */
    static final String CAST_ORIGIN = "https://www.gstatic.com";
    /**
     * Upper bound for both the Range request and the buffered body.
     */
    static final int MAX_BODY = 65536;

    public static JSONObject probe(String url, int timeoutMs) {
        JSONObject out = new JSONObject();
        String current = url;
        try {
            // At most six requests are made; a chain still redirecting after the sixth leaves the
            // loop and is reported as error "redirects".
            for (int hop = 0; hop < 6; hop++) {
                HttpURLConnection c = (HttpURLConnection) new URL(current).openConnection();
                try {
                    // Automatic following is off so each 3xx comes back here, where the hop count
                    // and final URL are tracked.
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(timeoutMs);
                    c.setReadTimeout(timeoutMs);
                    c.setRequestProperty("User-Agent", CAST_UA);
                    c.setRequestProperty("Origin", CAST_ORIGIN);
                    c.setRequestProperty("Accept", "*/*");
                    // Asks for bytes 0-65535; a server that honours it answers 206, which also
                    // makes "ranges" true below.
                    c.setRequestProperty("Range", "bytes=0-" + (MAX_BODY - 1));
                    int code = c.getResponseCode();
                    String loc = c.getHeaderField("Location");
                    // A 3xx without Location is treated as the final response. A relative Location
                    // such as "../b.m3u8" is resolved against the current URL.
                    if (code >= 300 && code < 400 && loc != null) {
                        current = new URL(new URL(current), loc).toString();
                        out.put("redirects", hop + 1);
                        continue;
                    }
                    out.put("status", code);
                    out.put("finalUrl", current);
                    String type = c.getContentType();
                    out.put("contentType", type == null ? "" : type);
                    String acao = c.getHeaderField("Access-Control-Allow-Origin");
                    out.put("acao", acao == null ? "" : acao);
                    // -1 when the server sends no Content-Length.
                    out.put("length", c.getContentLengthLong());
                    out.put("ranges", c.getHeaderField("Accept-Ranges") != null || code == 206);
                    String body = "";
                    // Error responses carry their body on the error stream, which can be null.
                    InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    if (is != null) {
                        try {
                            ByteArrayOutputStream buf = new ByteArrayOutputStream();
                            byte[] tmp = new byte[4096];
                            int n;
                            while ((n = is.read(tmp)) > 0 && buf.size() < MAX_BODY) buf.write(tmp, 0, n);
                            // The 16-byte prefix is decoded as ISO-8859-1 so each byte maps to one
                            // char without decoding errors, and trim drops leading whitespace
                            // before the marker test.
                            byte[] raw = buf.toByteArray();
                            // only hand back the body when it starts like an HLS playlist or a DASH/XML manifest
                            String probe16 = new String(raw, 0, Math.min(raw.length, 16), StandardCharsets.ISO_8859_1).trim();
                            if (probe16.startsWith("#EXTM3U") || probe16.startsWith("<?xml") || probe16.startsWith("<MPD"))
                                body = new String(raw, StandardCharsets.UTF_8);
                        } finally { is.close(); }
                    }
                    out.put("body", body);
                    return out;
                } finally {
                    c.disconnect();
                }
            }
            out.put("error", "redirects");
        } catch (SocketTimeoutException e) {
            put(out, "error", "timeout");
        } catch (Exception e) {
            put(out, "error", "network");
        }
        return out;
    }

    /**
     * Writes a string while swallowing JSONException, so the catch handlers can record the error
     * without a nested try.
     */
    private static void put(JSONObject o, String k, String v) {
        try { o.put(k, v); } catch (Exception ignored) {}
    }
}
