/*
 * Drives the recording runtime through its local HTTP API inside Robolectric. Each test clears the
 * `RecRuntime` singleton and builds a new `Host`. It also starts a `Web` stub origin that serves a
 * direct stream, an HLS master with a failing low variant and a finite high variant, and a live
 * playlist whose window moves with the clock. The base URL and token reported by the "info" action
 * feed every later call. `rec` adds bearer and JSON headers, `schedule` unwraps the recording or
 * the error, and `await` polls the list until an id reaches a status. The tests cover auth,
 * schedule validation, byte ranges, stop, delete, reconnects, the foreground services, recovery of
 * interrupted entries, removable and picked-folder storage, downloads and timeshift.
 */
package com.mivilia.rec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivilia.Host;
import com.mivilia.Web;
import com.mivilia.stubs.FolderDocumentsProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiviliaRecTest {
    /**
     * Twenty blocks of 188 bytes, 3760 bytes in all; every HLS segment the stub serves is this
     * array, so recorded sizes are multiples of it.
     */
    static final byte[] SEG = new byte[188 * 20];
    private Host host;
    private Web web;
    private String base, token;
    /**
     * Counts requests for the low variant; the HLS test expects zero, so the 900000-bandwidth
     * variant must be chosen without first trying the 100000 one.
     */
    private final AtomicInteger lowHits = new AtomicInteger();
    /**
     * Anchors the live playlist's media sequence to when this test instance was created.
     */
    private final long t0 = System.currentTimeMillis();

    @Before public void setUp() throws Exception {
        // The array is static and shared by all tests, so it is refilled here with one repeated
        // byte value.
        Arrays.fill(SEG, (byte) 0x47);
        // One process, one runtime: each test is a fresh process.
        java.lang.reflect.Field f = RecRuntime.class.getDeclaredField("instance");
        // The field is private, so reflection is needed; passing null as the target works because
        // the field is static.
        f.setAccessible(true);
        f.set(null, null);
        host = new Host();
        // The /seg/ route answers the segment paths that both the high and the radio playlists
        // name.
        web = new Web()
            .on("/live.ts", x -> Web.reply(x, 200, "video/mp2t", new byte[65536]))
            .on("/master.m3u8", x -> Web.reply(x, 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000\nhigh.m3u8\n"))
            .on("/low.m3u8", x -> { lowHits.incrementAndGet(); Web.reply(x, 404, ""); })
            .on("/high.m3u8", x -> Web.reply(x, 200, "#EXTM3U\n#EXT-X-TARGETDURATION:1\n"
                + "#EXTINF:1.0,\nseg/1.ts\n#EXTINF:1.0,\nseg/2.ts\n#EXTINF:1.0,\nseg/3.ts\n#EXT-X-ENDLIST\n"))
            .on("/seg/", x -> Web.reply(x, 200, "video/mp2t", SEG))
            .on("/radio.m3u8", x -> {
                // A live origin whose window moves by one 1 s segment a second.
                long seq = (System.currentTimeMillis() - t0) / 1000;
                StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
                for (int i = 0; i < 5; i++) b.append("#EXTINF:1.0,\nseg/").append(seq + i).append(".ts\n");
                Web.reply(x, 200, b.toString());
            });
        // Every later request uses the base URL and token taken from here; the recordings dir must
        // sit under the app's files dir.
        JSONObject info = host.exec("MiviliaRec", "info").json();
        assertTrue(info.getBoolean("available"));
        base = info.getString("base");
        token = info.getString("token");
        assertTrue(base.startsWith("http://127.0.0.1:"));
        assertEquals(new File(host.activity.getFilesDir(), "recordings").getAbsolutePath(), info.getString("dir"));
    }

    @After public void tearDown() { web.close(); }

    private Web.Res rec(String method, String path, String body, String... headers) throws Exception {
        // Caller headers are name/value pairs, and four slots are appended; for example
        // ("Range","bytes=10-19") becomes a six-element array with Authorization and Content-Type
        // after it.
        String[] h = Arrays.copyOf(headers, headers.length + 4);
        h[headers.length] = "Authorization";
        h[headers.length + 1] = "Bearer " + token;
        h[headers.length + 2] = "Content-Type";
        h[headers.length + 3] = "application/json";
        return Web.call(method, base + path, body, h);
    }

    private JSONObject schedule(JSONObject req) throws Exception {
        Web.Res r = rec("POST", "/rec/schedule", req.toString());
        // On a non-200 answer the whole body is returned, so callers read its "error" field.
        return r.status == 200 ? r.json().getJSONObject("recording") : r.json();
    }

    private JSONObject await(String id, String status) throws Exception {
        // Polls up to 200 times, with `Host.idle` and a 100 ms sleep each round, so it waits at
        // least about 20 s before throwing an `AssertionError` that names the id and status.
        for (int i = 0; i < 200; i++) {
            JSONArray l = rec("GET", "/rec/list", null).json().getJSONArray("recordings");
            for (int j = 0; j < l.length(); j++)
                if (l.getJSONObject(j).getString("id").equals(id) && l.getJSONObject(j).getString("status").equals(status))
                    return l.getJSONObject(j);
            Host.idle();
            Thread.sleep(100);
        }
        throw new AssertionError(id + " never " + status);
    }

    private static JSONObject now(String url, long ms) throws Exception {
        // A negative `ms` gives an `endAt` already in the past, which `scheduleErrors` uses to
        // provoke "bad_time".
        return new JSONObject().put("url", url).put("title", "T").put("endAt", System.currentTimeMillis() + ms);
    }

    @Test public void infoListAndToken() throws Exception {
        // With no token the list is refused with 401; `/rec/info` instead accepts the token as a
        // query parameter.
        assertEquals(401, Web.get(base + "/rec/list").status);
        assertEquals("unauthorized", Web.get(base + "/rec/info?token=nope").json().getString("error"));
        JSONObject info = Web.get(base + "/rec/info?token=" + token).json();
        assertEquals(RecManager.MAX_CONCURRENT, info.getJSONObject("limits").getInt("maxConcurrent"));
        assertEquals("internal", info.getJSONObject("storage").getString("key"));
        // A fresh runtime starts with no recordings.
        assertEquals(0, rec("GET", "/rec/list", null).json().getJSONArray("recordings").length());
    }

    @Test public void recordsDirectAndHlsThenStreamsStopsAndDeletes() throws Exception {
        // The direct recording lasts 1.5 s, while the HLS one is expected to finish on ENDLIST.
        JSONObject direct = schedule(now(web.url("/live.ts"), 1500));
        JSONObject hls = schedule(now(web.url("/master.m3u8"), 20000));
        JSONObject doneHls = await(hls.getString("id"), "done");
        // Three segments of 3760 bytes give 11280 bytes.
        assertEquals(3 * SEG.length, doneHls.getLong("size"));
        assertEquals(0, lowHits.get());
        // At least one full 65536-byte reply from /live.ts must have been written.
        assertTrue(await(direct.getString("id"), "done").getLong("size") >= 65536);

        String s = "/rec/" + hls.getString("id") + "/stream";
        // The range is inclusive: bytes 10 to 19 are 10 bytes, matching `copyOfRange(SEG, 10,
        // 20)`.
        Web.Res part = rec("GET", s, null, "Range", "bytes=10-19");
        assertEquals(206, part.status);
        assertEquals("bytes 10-19/" + 3 * SEG.length, part.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(SEG, 10, 20), part.body);
        // A suffix range of -100 yields the last 100 bytes, here with the token passed in the
        // query.
        assertEquals(100, Web.get(base + s + "?token=" + token, "Range", "bytes=-100").body.length);
        // A start at 999999, past the 11280-byte file, must be answered with 416.
        assertEquals(416, rec("GET", s, null, "Range", "bytes=999999-").status);

        // This request starts 10 minutes ahead and ends 11 minutes ahead, so it stays "scheduled",
        // and stopping it gives "cancelled". Stopping an already running recording gives "done"
        // instead.
        JSONObject later = schedule(now(web.url("/live.ts"), 660000).put("startAt", System.currentTimeMillis() + 600000));
        assertEquals("scheduled", later.getString("status"));
        assertEquals("cancelled", rec("POST", "/rec/" + later.getString("id") + "/stop", "").json()
            .getJSONObject("recording").getString("status"));
        JSONObject running = schedule(now(web.url("/live.ts"), 60000));
        JSONObject stopped = rec("POST", "/rec/" + running.getString("id") + "/stop", "").json().getJSONObject("recording");
        assertEquals("done", stopped.getString("status"));

        assertTrue(rec("POST", "/rec/" + hls.getString("id") + "/delete", "").json().getBoolean("ok"));
        // After delete, the stream of that id is 404, as is the stream of an id that never
        // existed.
        assertEquals(404, rec("GET", s, null).status);
        assertEquals(404, rec("GET", "/rec/zz/stream", null).status);

        // The origin drops the first connection; the one reopened is closed when the recording ends.
        AtomicInteger hits = new AtomicInteger();
        java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
        // The first request gets one finite `SEG` reply. Later requests stream `SEG` every 50 ms
        // until a write fails, and that failure releases the latch.
        web.on("/drop.ts", x -> {
            if (hits.incrementAndGet() == 1) { Web.reply(x, 200, "video/mp2t", SEG); return; }
            x.sendResponseHeaders(200, 0);
            try (java.io.OutputStream o = x.getResponseBody()) {
                while (true) { o.write(SEG); o.flush(); Thread.sleep(50); }
            } catch (Exception e) { closed.countDown(); }
        });
        JSONObject dropped = schedule(now(web.url("/drop.ts"), 3500));
        // A size above one `SEG` proves the runtime reconnected after the first reply ended. The
        // latch proves it closed the second connection within 5 s.
        assertTrue(await(dropped.getString("id"), "done").getLong("size") > SEG.length);
        assertTrue(closed.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test public void scheduleErrors() throws Exception {
        // The rtsp scheme is rejected. `MAX_MINUTES + 1` minutes is the shortest duration expected
        // to be "too_long".
        assertEquals("bad_url", schedule(now("rtsp://x/y", 5000)).getString("error"));
        assertEquals("bad_time", schedule(now(web.url("/live.ts"), -5000)).getString("error"));
        assertEquals("too_long", schedule(now(web.url("/live.ts"), (RecManager.MAX_MINUTES + 1) * 60000)).getString("error"));
    }

    @Test public void serviceStartsLaterRecordingAndStopsItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The recording starts in 2 s and ends in 3.5 s. Scheduling work must ask for
        // `RecService`, and a new `Host`, standing in for plugin initialization, must ask again.
        JSONObject r = schedule(now(web.url("/live.ts"), 3500).put("startAt", System.currentTimeMillis() + 2000));
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(RecService.class.getName(), asked.getComponent().getClassName());
        new Host();
        assertEquals("pluginInitialize asks for the service while work is pending",
            RecService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The service is built from the first captured intent, and its notification is read back
        // by `NOTIFICATION_ID`.
        ServiceController<RecService> sc = Robolectric.buildService(RecService.class, asked).create().startCommand(0, 1);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RecService.NOTIFICATION_ID);
        assertEquals("Grabación programada", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("scheduled", await(r.getString("id"), "scheduled").getString("status"));
        // Each round sleeps 100 ms of real time, so the recording thread makes progress, and
        // advances the main looper by `TICK_MS`, so the service's ticks run. This repeats up to
        // 100 rounds, until the service stops itself.
        for (int i = 0; i < 100 && !shadowOf(sc.get()).isStoppedBySelf(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RecService.TICK_MS));
        }
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertTrue(await(r.getString("id"), "done").getLong("size") > 0);
    }

    @Test public void restartRecoversInterruptedRecordings() throws Exception {
        // The index holds three entries: "a" was recording and has a 10-byte file, "b" was
        // recording with no file, and "c" is already done.
        File dir = Files.createTempDirectory("rec").toFile();
        new File(dir, "a.ts").createNewFile();
        Files.write(new File(dir, "a.ts").toPath(), new byte[10]);
        Files.write(new File(dir, "index.json").toPath(), ("[{\"id\":\"a\",\"status\":\"recording\"},"
            + "{\"id\":\"b\",\"status\":\"recording\"},{\"id\":\"c\",\"status\":\"done\",\"size\":4}]").getBytes(StandardCharsets.UTF_8));
        JSONArray l = new RecManager(dir, "ua", null).list();
        for (int i = 0; i < l.length(); i++) {
            JSONObject r = l.getJSONObject(i);
            String id = r.getString("id");
            // Recovery is expected to turn "a" into done and "b" into failed, both with error
            // "interrupted", while "c" keeps done with an empty error.
            assertEquals(id, id.equals("b") ? "failed" : "done", r.getString("status"));
            assertEquals(id, id.equals("c") ? "" : "interrupted", r.getString("error"));
        }
        // A second manager on the same dir reports "a" at its on-disk length of 10.
        assertEquals(10, new RecManager(dir, "ua", null).size("a"));
    }

    @Test public void storageTargetsRemovableVolume() throws Exception {
        // Robolectric's device has one external files dir: it becomes a removable card.
        File usb = host.activity.getExternalFilesDir(null);
        // The single external files dir is marked removable and mounted, so storage options become
        // two: internal and this volume.
        ShadowEnvironment.setExternalStorageRemovable(usb, true);
        ShadowEnvironment.setExternalStorageState(usb, Environment.MEDIA_MOUNTED);
        JSONArray options = rec("GET", "/rec/info", null).json().getJSONObject("storage").getJSONArray("options");
        assertEquals(2, options.length());
        String key = options.getJSONObject(1).getString("key");
        // Choosing the second option's key sets the active storage to kind "usb", and a new
        // recording reports that storage. An unknown key is answered "bad_storage".
        JSONObject set = rec("POST", "/rec/storage", new JSONObject().put("key", key).toString()).json();
        assertEquals("usb", set.getJSONObject("storage").getString("kind"));
        JSONObject r = schedule(now(web.url("/live.ts"), 1000));
        assertEquals("usb", await(r.getString("id"), "done").getString("storage"));
        assertEquals("bad_storage", rec("POST", "/rec/storage", "{\"key\":\"vol-x\"}").json().getString("error"));
    }

    @Test public void pickedFolderTakesRecordingsUntilForgotten() throws Exception {
        Host.documents();
        // The pick call stays open until `host.pick` completes it; its result carries the folder
        // name, a key, and the storage now active.
        Host.Call pick = host.exec("MiviliaRec", "pickFolder", "recordings");
        host.pick("Grab");
        JSONObject picked = pick.json();
        assertEquals("Grab", picked.getString("name"));
        assertEquals(picked.getString("key"), picked.getJSONObject("storage").getString("key"));
        JSONObject r = schedule(now(web.url("/live.ts"), 1000));
        assertEquals("usb", await(r.getString("id"), "done").getString("storage"));
        // The recording is written into the picked folder under the provider's base as `<id>.ts`,
        // and streaming returns exactly that file's length.
        File written = new File(FolderDocumentsProvider.base(), "Grab/" + r.getString("id") + ".ts");
        assertTrue(written.length() >= 65536);
        assertEquals(written.length(), rec("GET", "/rec/" + r.getString("id") + "/stream", null).body.length);

        // The process ends mid-recording: a fresh runtime finds the bytes in the picked folder.
        File index = new File(host.activity.getFilesDir(), "recordings/index.json");
        // Rewriting "done" back to "recording" in the index, then closing the origin and rerunning
        // `setUp` with a fresh runtime, imitates a process that died mid-recording.
        Files.write(index.toPath(), new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8)
            .replace("\"status\":\"done\"", "\"status\":\"recording\"").getBytes(StandardCharsets.UTF_8));
        web.close();
        setUp();
        // Recovery must find the bytes in the picked folder: status done, size equal to the file,
        // error "interrupted", and still streamable.
        JSONObject back = await(r.getString("id"), "done");
        assertEquals(written.length(), back.getLong("size"));
        assertEquals("interrupted", back.getString("error"));
        assertEquals(written.length(), rec("GET", "/rec/" + r.getString("id") + "/stream", null).body.length);

        // The first forget reports "1" and a repeat reports "0"; afterwards the active storage
        // falls back to "internal".
        assertEquals("1", host.exec("MiviliaRec", "forgetFolder", picked.getString("key")).ok().getMessage());
        assertEquals("0", host.exec("MiviliaRec", "forgetFolder", picked.getString("key")).ok().getMessage());
        assertEquals("internal", rec("GET", "/rec/info", null).json().getJSONObject("storage").getString("key"));
    }

    @Test public void downloadsAppendFindAndServe() throws Exception {
        String q = "/dl/append?name=film.mp4&offset=";
        // Appends must match the current size. Offset 0 with "abcd" gives 4, and offset 2 then
        // conflicts with 409, reporting the size 4. Offset 4 with "efg" gives 7.
        assertEquals(4, rec("POST", q + 0, "abcd").json().getLong("size"));
        Web.Res clash = rec("POST", q + 2, "zz");
        assertEquals(409, clash.status);
        assertEquals(4, clash.json().getLong("size"));
        assertEquals(7, rec("POST", q + 4, "efg").json().getLong("size"));
        JSONObject found = rec("GET", "/dl/find?prefix=fil", null).json().getJSONObject("file");
        assertEquals("film.mp4", found.getString("name"));
        // A prefix that matches nothing yields a null "file", and an unknown name has size -1.
        assertTrue(rec("GET", "/dl/find?prefix=zz", null).json().isNull("file"));
        assertEquals(-1, rec("GET", "/dl/size?name=none", null).json().getLong("size"));
        String path = rec("GET", "/dl/path?name=film.mp4", null).json().getString("path");
        assertEquals("abcdefg", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // The range "bytes=2-" of "abcdefg" returns "cdefg" as 206, and the type is expected to be
        // video/mp4 for the .mp4 name.
        Web.Res part = Web.get(base + "/dl/file?name=film.mp4&token=" + token, "Range", "bytes=2-");
        assertEquals(206, part.status);
        assertEquals("cdefg", part.text());
        assertEquals("video/mp4", part.header("Content-Type"));
        assertEquals("internal", rec("GET", "/dl/info", null).json().getJSONObject("storage").getString("key"));
        assertEquals("bad_storage", rec("POST", "/dl/storage", "{\"key\":\"nope\"}").json().getString("error"));
        // After removal the file is 404. An append without a token is 401.
        assertTrue(rec("POST", "/dl/remove?name=film.mp4", "").json().getBoolean("ok"));
        assertEquals(404, rec("GET", "/dl/file?name=film.mp4", null).status);
        assertEquals(401, Web.call("POST", base + q + 0, "x").status);
    }

    @Test public void timeshiftBuffersLiveRadio() throws Exception {
        // Starting a session returns an id and the local playlist path "/ts/<id>/index.m3u8".
        JSONObject ts = rec("POST", "/ts/start", new JSONObject().put("url", web.url("/radio.m3u8")).toString()).json();
        String dir = "/ts/" + ts.getString("id") + "/";
        assertEquals(dir + "index.m3u8", ts.getString("path"));
        String pl = Web.get(base + dir + "index.m3u8").text();
        // The buffered playlist must begin at media sequence 0 and list 0.ts and 1.ts.
        assertTrue(pl, pl.contains("#EXT-X-MEDIA-SEQUENCE:0") && pl.contains("\n0.ts\n") && pl.contains("\n1.ts\n"));
        Web.Res seg = Web.get(base + dir + "0.ts", "Range", "bytes=0-187");
        assertEquals(206, seg.status);
        // The inclusive range 0-187 is 188 bytes from the first buffered segment.
        assertEquals(188, seg.body.length);
        assertEquals(401, Web.call("POST", base + dir + "stop", "").status);
        assertTrue(rec("POST", dir + "stop", "").json().getBoolean("ok"));
        // After stop, the session's playlist is 404.
        assertEquals(404, Web.get(base + dir + "index.m3u8").status);
        assertEquals("bad_url", rec("POST", "/ts/start", "{\"url\":\"x\"}").json().getString("error"));
        long t = System.currentTimeMillis();
        // The low variant answers 404, so start must fail with "unreachable", and do so within 5
        // s.
        assertEquals("unreachable", rec("POST", "/ts/start", "{\"url\":\"" + web.url("/low.m3u8") + "\"}").json().getString("error"));
        assertTrue(System.currentTimeMillis() - t < 5000);

        // A stream that ends after start keeps its buffer until nobody reads it for idleMs.
        TimeshiftManager m = new TimeshiftManager(Files.createTempDirectory("ts").toFile(), "ua", 900, 1 << 30, 500);
        // The high playlist ends after three segments. With nobody reading, the session must
        // disappear within 50 rounds of 100 ms and its folder must be deleted.
        TimeshiftManager.Session ended = m.start(web.url("/high.m3u8"), 0);
        for (int i = 0; i < 50 && !m.sessions().isEmpty(); i++) Thread.sleep(100);
        assertTrue(m.sessions().isEmpty());
        assertFalse(ended.folder.exists());
    }

    @Test public void downloadNotificationAndPauseButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The events call stays open and receives notification button presses.
        Host.Call events = host.exec("MiviliaRec", "dlEvents");
        host.exec("MiviliaRec", "dlNotify", "Película", "3 de 10 MB", 30, "Pausar", "Descargas").ok();
        // `dlNotify` must start `DlService`. The built service shows the given title, text,
        // progress 30 and one action labelled with the fourth argument.
        Intent update = shadowOf(app).getNextStartedService();
        ServiceController<DlService> sc = Robolectric.buildService(DlService.class, update).create().startCommand(0, 1);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(DlService.NOTIFICATION_ID);
        assertEquals("Película", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 de 10 MB", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(30, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Pausar", n.actions[0].title.toString());

        // Sending the action's `PendingIntent` starts the service again. Delivering that intent as
        // the second start command must emit "pause" on the events call.
        n.actions[0].actionIntent.send();
        Intent pressed = shadowOf(app).getNextStartedService();
        sc.withIntent(pressed).startCommand(0, 2);
        assertEquals("pause", events.event().getStrMessage());

        // `dlStop` must stop `DlService`, and once it is destroyed its notification is gone.
        host.exec("MiviliaRec", "dlStop").ok();
        assertEquals(DlService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(DlService.NOTIFICATION_ID));
    }
}
