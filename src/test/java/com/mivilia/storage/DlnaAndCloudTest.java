/*
 * Tests the storage plugin's DLNA and cloud backends through the plugin's local HTTP server.
 * `setUp` starts the server with port 0, keeps the port it reports, and creates a temporary media
 * dir with a Films folder. The DLNA test runs an external minidlnad process over a generated WAV
 * file: it resolves and discovers the device, registers it, browses it and reads a byte range. The
 * cloud test points the dropbox and onedrive kinds at a `CloudApiServer` stub through a system
 * property and checks listing, ranges, missing files and refresh tokens.
 */
package com.mivilia.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mivilia.Host;
import com.mivilia.Web;
import com.mivilia.stubs.CloudApiServer;
import com.mivilia.stubs.SsdpResponder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlnaAndCloudTest {
    private Host host;
    private String base;
    private File dir;

    @Before public void setUp() throws Exception {
        host = new Host();
        base = "http://127.0.0.1:" + host.exec("MiviliaStorage", "start", 0).json().getInt("port") + "/";
        dir = Files.createTempDirectory("media").toFile();
        new File(dir, "Films").mkdir();
    }

    private JSONObject register(JSONObject def) throws Exception {
        // Returns the register reply as JSON; failure cases instead call `.error()` on the exec
        // result.
        return host.exec("MiviliaStorage", "register", def).json();
    }

    private static JSONArray entries(String url) throws Exception {
        Web.Res r = Web.get(url);
        // A non-200 answer yields an empty array, so polling loops simply keep waiting.
        return r.status == 200 ? r.json().getJSONArray("entries") : new JSONArray();
    }

    /** A mono 16-bit WAV: the plainest file that minidlna indexes. */
    private static byte[] wav(int n) {
        // The standard 44-byte header: RIFF size 36 + n, 16-byte fmt chunk, PCM, 1 channel, 44100
        // Hz, 88200 bytes/s, 2-byte blocks and 16 bits, then a data chunk of n bytes. `wav(88200)`
        // is one second and 88244 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(n);
        // `i * 7` is truncated to a byte, so neighbouring bytes differ and range checks compare
        // varied content.
        for (int i = 0; i < n; i++) b.put((byte) (i * 7));
        return b.array();
    }

    @Test public void minidlnaResolvedDiscoveredBrowsedAndRead() throws Exception {
        byte[] clip = wav(88200);
        Files.write(new File(dir, "Films/clip.wav").toPath(), clip);
        File db = Files.createTempDirectory("minidlna").toFile();
        int port = MiviliaStorageTest.freePort();
        File conf = new File(db, "minidlna.conf");
        // The server runs on a free port bound to loopback, serves the media dir, and keeps its
        // database and logs in the temp dir.
        Files.write(conf.toPath(), ("port=" + port + "\nnetwork_interface=lo\nmedia_dir=A," + dir + "\ndb_dir=" + db
            + "\nlog_dir=" + db + "\nfriendly_name=Mivilia DLNA\ninotify=no\n").getBytes());
        Process p = new ProcessBuilder("setsid", "minidlnad", "-f", conf.getPath(), "-S", "-R", "-P", db + "/pid")
            .redirectErrorStream(true).redirectOutput(new File(db, "out.log")).start();
        String desc = "http://127.0.0.1:" + port + "/rootDesc.xml";
        try {
            JSONObject d = new JSONObject();
            // The sleep runs after each failed try, so resolution is retried for up to about 10 s
            // while the server starts.
            for (int i = 0; i < 100 && !d.has("name"); i++, Thread.sleep(100))
                d = host.exec("MiviliaStorage", "dlnaResolve", desc).json();
            assertEquals("Mivilia DLNA", d.getString("name"));
            assertEquals("http://127.0.0.1:" + port + "/ctl/ContentDir", d.getString("controlUrl"));
            assertTrue(register(new JSONObject().put("token", "d").put("kind", "dlna")
                .put("controlUrl", d.getString("controlUrl"))).getBoolean("ok"));
            // Browsing goes through the registered token "d"; the path segment "Browse%20Folders"
            // is URL-encoded.
            String films = base + "d/Browse%20Folders/Films/";
            // Indexing can lag behind startup, so the folder is polled until it lists an entry.
            for (int i = 0; i < 100 && entries(films).length() == 0; i++) Thread.sleep(100);
            JSONObject e = entries(films).getJSONObject(0);
            assertEquals("clip", e.getString("name"));
            assertEquals(clip.length, e.getLong("size"));
            // The inclusive range 1000-1999 must match bytes 1000 to 1999 of the generated file.
            Web.Res part = Web.get(films + "clip", "Range", "bytes=1000-1999");
            assertEquals(206, part.status);
            assertArrayEquals(Arrays.copyOfRange(clip, 1000, 2000), part.body);

            try (SsdpResponder ssdp = new SsdpResponder(desc)) {
                // The property sends discovery to the local responder instead of the network, and
                // it is cleared even when assertions fail.
                System.setProperty("mivilia.ssdp", ssdp.address());
                JSONArray found = host.exec("MiviliaStorage", "dlnaDiscover").json().getJSONArray("devices");
                assertEquals(1, found.length());
                assertEquals(desc, found.getJSONObject(0).getString("location"));
            } finally {
                System.clearProperty("mivilia.ssdp");
            }
        } finally {
            p.destroy();
        }
        // Once the server is gone, resolving returns "{}". A control URL with the ftp scheme is
        // refused as "fields".
        assertEquals("{}", host.exec("MiviliaStorage", "dlnaResolve", desc).ok().getMessage());
        assertEquals("fields", host.exec("MiviliaStorage", "register", new JSONObject().put("token", "x")
            .put("kind", "dlna").put("controlUrl", "ftp://127.0.0.1/ctl")).error());
    }

    @Test public void dropboxAndOneDriveThroughTheirApis() throws Exception {
        byte[] data = new byte[20_000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 3);
        for (String n : new String[] { "a.mp4", "b.mp4", "c.mp4" }) Files.write(new File(dir, "Films/" + n).toPath(), data);
        // Every `Films` file holds the same 20000 bytes, where each byte is `i * 3` truncated.
        CloudApiServer api = new CloudApiServer(dir, "app-1", "dbx-refresh", "od-refresh");
        System.setProperty("mivilia.cloud.base", api.base());
        try {
            JSONObject dbx = register(new JSONObject().put("token", "dbx").put("kind", "dropbox")
                .put("clientId", "app-1").put("refreshToken", "dbx-refresh"));
            // The dropbox registration returns the refresh token it was given. The onedrive one is
            // expected to return a different token, and re-registering with the old onedrive token
            // fails with "auth".
            assertEquals("dbx-refresh", dbx.getString("refreshToken"));
            JSONObject od = register(new JSONObject().put("token", "od").put("kind", "onedrive")
                .put("clientId", "app-1").put("refreshToken", "od-refresh"));
            assertNotEquals("od-refresh", od.getString("refreshToken"));
            for (String t : new String[] { "dbx", "od" }) {
                // Each backend must list a directory first at the root, the three films with c.mp4
                // third, exact 100-byte ranges, and 404 for a missing file.
                assertTrue(entries(base + t + "/").getJSONObject(0).getBoolean("dir"));
                JSONArray films = entries(base + t + "/Films");
                assertEquals(t, 3, films.length());
                assertEquals("c.mp4", films.getJSONObject(2).getString("name"));
                Web.Res part = Web.get(base + t + "/Films/b.mp4", "Range", "bytes=100-199");
                assertEquals(206, part.status);
                assertArrayEquals(Arrays.copyOfRange(data, 100, 200), part.body);
                assertEquals(404, Web.get(base + t + "/Films/none.mp4").status);
            }
            assertEquals("auth", host.exec("MiviliaStorage", "register", new JSONObject().put("token", "x")
                .put("kind", "onedrive").put("clientId", "app-1").put("refreshToken", "od-refresh")).error());
            // A dropbox registration without a `clientId` is refused as "fields".
            assertEquals("fields", host.exec("MiviliaStorage", "register", new JSONObject().put("token", "x")
                .put("kind", "dropbox").put("refreshToken", "dbx-refresh")).error());
        } finally {
            // The property is cleared and the stub stopped even if an assertion fails.
            System.clearProperty("mivilia.cloud.base");
            api.stop();
        }
    }
}
