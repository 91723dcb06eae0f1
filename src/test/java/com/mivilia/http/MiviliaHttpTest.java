/*
 * Tests the MiviliaHttp plug-in's download and request actions against a local Web origin. The
 * origin serves a 300,000-byte payload, an echo path that reports the method and Authorization
 * header it saw, a redirect to that echo and a 404. Downloads send progress as kept-open results,
 * then a closing result with path, size and SHA-256. Requests close with one JSON result holding
 * status, headers, text and final URL.
 */
package com.mivilia.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivilia.Host;
import com.mivilia.Web;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiviliaHttpTest {
    private Host host;
    private Web web;
    /**
     * The payload is large enough that the test expects more than one progress event.
     */
    private final byte[] apk = new byte[300_000];

    @Before public void setUp() throws Exception {
        // Each byte is i * 31 wrapped to a byte, so the content varies and a hash or size check
        // sees any corruption.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        host = new Host();
        web = new Web()
            .on("/app.apk", x -> Web.reply(x, 200, "application/octet-stream", apk))
            .on("/echo", x -> {
                byte[] in = x.getRequestBody().readAllBytes();
                x.getResponseHeaders().set("X-Seen-Method", x.getRequestMethod());
                // String.valueOf(null) gives "null", which the cross-host redirect assertion
                // relies on when the header is dropped.
                x.getResponseHeaders().set("X-Seen-Auth", String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
                Web.reply(x, 200, x.getRequestMethod() + ":" + new String(in, StandardCharsets.UTF_8));
            })
            .on("/moved", x -> {
                x.getResponseHeaders().set("Location", "/echo");
                Web.reply(x, 302, "");
            })
            .on("/missing", x -> Web.reply(x, 404, "no such thing"));
    }

    @After public void tearDown() { web.close(); }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, 64 characters in all.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test public void downloadStreamsWithProgressAndChecksHash() throws Exception {
        Host.Call c = host.exec("MiviliaHttp", "download",
            new JSONObject().put("url", web.url("/app.apk")).put("sha256", sha256(apk).toUpperCase())
                .put("size", apk.length));
        List<Integer> progress = new ArrayList<>();
        PluginResult r;
        while ((r = c.event()).getKeepCallback()) progress.add(new JSONObject(r.getMessage()).getInt("progress"));
        JSONObject done = new JSONObject(r.getMessage());
        assertTrue(progress.size() > 1);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(apk.length, done.getLong("size"));
        assertEquals(sha256(apk), done.getString("sha256"));
        File f = new File(done.getString("path").substring("file://".length()));
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(f.toPath())));
    }

    @Test public void downloadIntegrityAndUrlErrors() throws Exception {
        String bad = host.exec("MiviliaHttp", "download",
            new JSONObject().put("url", web.url("/app.apk")).put("sha256", sha256(new byte[1]))).error();
        assertEquals("IOException: integrity", bad);
        String size = host.exec("MiviliaHttp", "download",
            new JSONObject().put("url", web.url("/app.apk")).put("size", 5)).error();
        assertEquals("IOException: integrity", size);
        // This picks the same directory the plug-in writes to: the external cache if there is one,
        // else the internal cache.
        File dir = host.activity.getExternalCacheDir() != null ? host.activity.getExternalCacheDir() : host.activity.getCacheDir();
        // A failed download must leave neither the finished file nor the .part file behind.
        assertFalse(new File(dir, "mivilia.apk").exists());
        assertFalse(new File(dir, "mivilia.apk.part").exists());
        assertEquals("IllegalArgumentException: bad_url", host.exec("MiviliaHttp", "download",
            new JSONObject().put("url", "ftp://x/y")).error());
        assertEquals("IOException: HTTP 404", host.exec("MiviliaHttp", "download",
            new JSONObject().put("url", web.url("/missing"))).error());
    }

    @Test public void requestPostsFollowsRedirectsAndKeepsErrorBodies() throws Exception {
        JSONObject post = host.exec("MiviliaHttp", "request", new JSONObject().put("url", web.url("/echo"))
            .put("method", "post").put("body", "hola").put("headers", new JSONObject().put("X-A", "1"))).json();
        assertEquals(200, post.getInt("status"));
        assertEquals("POST:hola", post.getString("text"));
        assertEquals("POST", post.getJSONObject("headers").getString("x-seen-method"));

        JSONObject moved = host.exec("MiviliaHttp", "request", new JSONObject().put("url", web.url("/moved"))
            .put("method", "POST").put("body", "lost")).json();
        // A 302 turns the POST into a GET and drops its body, so the echo sees "GET:" with nothing
        // after it.
        assertEquals("GET:", moved.getString("text"));
        // url holds the final address after redirects, not the one requested.
        assertEquals(web.url("/echo"), moved.getString("url"));

        // Credentials follow a redirect on the same host, and not one to another host.
        JSONObject auth = new JSONObject().put("Authorization", "Bearer t");
        assertEquals("Bearer t", host.exec("MiviliaHttp", "request", new JSONObject().put("url", web.url("/moved"))
            .put("headers", auth)).json().getJSONObject("headers").getString("x-seen-auth"));
        web.on("/away", x -> {
            x.getResponseHeaders().set("Location", web.url("/echo").replace("127.0.0.1", "localhost"));
            Web.reply(x, 302, "");
        });
        assertEquals("null", host.exec("MiviliaHttp", "request", new JSONObject().put("url", web.url("/away"))
            .put("headers", auth)).json().getJSONObject("headers").getString("x-seen-auth"));

        JSONObject missing = host.exec("MiviliaHttp", "request", new JSONObject().put("url", web.url("/missing"))).json();
        // An HTTP error still closes OK, keeping its status and body.
        assertEquals(404, missing.getInt("status"));
        assertEquals("no such thing", missing.getString("text"));
    }

    @Test public void requestStopsAfterTooManyRedirects() throws Exception {
        // The redirect points to itself forever; the plug-in gives up and returns the last 307
        // instead of an error.
        web.on("/loop", x -> { x.getResponseHeaders().set("Location", "/loop"); Web.reply(x, 307, ""); });
        JSONObject last = host.exec("MiviliaHttp", "request", new JSONObject().put("url", web.url("/loop"))).json();
        assertEquals(307, last.getInt("status"));
    }
}
