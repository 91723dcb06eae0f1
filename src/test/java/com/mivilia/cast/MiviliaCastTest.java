/*
 * Tests the MiviliaCast plug-in on Robolectric with a MediaRouter that holds a phone route and
 * Cast routes, and each test first opens the plug-in's events channel. Events arrive as JSON
 * objects tagged by field e. next() and media() read past other events until the wanted kind or
 * state appears, so the assertions depend on order only within one kind. The tests cover
 * availability, scanning, connecting, playback, seek and volume, the notification skip buttons,
 * probe's redirect handling, and the notification permission request.
 */
package com.mivilia.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.mivilia.Host;
import com.mivilia.Web;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MiviliaCastTest {
    private Host host;
    private Host.Call events;
    private MediaRouter router;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Routes that carry this category count as Cast devices; the phone route lacks it.
     */
    private final String castCategory =
        CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);

    @Before public void setUp() {
        host = new Host();
        // The host's part: the phone's own route and one Cast device on the network.
        router = MediaRouter.getInstance(app);
        router.addRoute(new MediaRouter.RouteInfo("phone", "Teléfono", List.of("android.media.intent.category.LIVE_AUDIO"), true, true));
        // tv-2, added later, differs from this route only in the last flag, and connecting to it
        // is expected to fail.
        router.addRoute(new MediaRouter.RouteInfo("tv-1", "Salón TV", List.of(castCategory), false, true));
        // Every test reads events from this one call, opened before any other action.
        events = host.exec("MiviliaCast", "events");
    }

    /** The next event of that kind, passing others. */
    private JSONObject next(String e) throws Exception {
        while (true) {
            JSONObject o = new JSONObject(events.event().getMessage());
            // The loop has no own limit: event() fails the test once about 20 s pass with no
            // result, so a missing event does not hang it.
            if (o.getString("e").equals(e)) return o;
        }
    }

    /** The next media event in that state: status callbacks and progress listeners both report. */
    private JSONObject media(String state) throws Exception {
        JSONObject o;
        // Media events in other states are skipped, so an earlier state does not satisfy the wait.
        do { o = next("media"); } while (!o.getString("state").equals(state));
        return o;
    }

    private CastSession session() {
        return CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession();
    }

    @Test public void scanConnectPlayAndDisconnect() throws Exception {
        assertEquals("1", host.exec("MiviliaCast", "available").ok().getMessage());
        // Before a session exists, load, play and volume all close with the error no-session.
        assertEquals("no-session", host.exec("MiviliaCast", "load", new JSONObject().put("url", "http://x/a.mp4")).error());
        assertEquals("no-session", host.exec("MiviliaCast", "play").error());
        assertEquals("no-session", host.exec("MiviliaCast", "volume", 0.1).error());

        host.exec("MiviliaCast", "scan", true).ok();
        // Only Cast routes are listed: one of the two routes added in setUp.
        JSONArray routes = next("routes").getJSONArray("routes");
        assertEquals(1, routes.length());
        assertEquals("Salón TV", routes.getJSONObject(0).getString("name"));
        router.addRoute(new MediaRouter.RouteInfo("tv-2", "Cocina", List.of(castCategory), false, false));
        // A route added while the scan runs raises a fresh routes event that lists both Cast
        // routes.
        assertEquals(2, next("routes").getJSONArray("routes").length());

        // The phone route has no Cast category, so connect rejects it as not-found.
        assertEquals("not-found", host.exec("MiviliaCast", "connect", "phone").error());
        // connect only acknowledges the request; the session's outcome comes later as a session
        // event.
        host.exec("MiviliaCast", "connect", "tv-2").ok();
        assertEquals("failed", next("session").getString("state"));
        host.exec("MiviliaCast", "connect", "tv-1").ok();
        JSONObject started = next("session");
        assertEquals("started", started.getString("state"));
        assertEquals("Salón TV", started.getString("name"));

        host.exec("MiviliaCast", "load", new JSONObject().put("url", "http://127.0.0.1/a.mp4").put("title", "Peli")
            .put("poster", "http://127.0.0.1/p.jpg").put("position", 30)).ok();
        JSONObject playing = media("playing");
        // position is given and reported in seconds: the 30 sent with load comes back within 0.5
        // s.
        assertEquals(30.0, playing.getDouble("position"), 0.5);
        assertEquals("Peli", session().getRemoteMediaClient().getMediaInfo().getMetadata()
            .getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        host.exec("MiviliaCast", "pause").ok();
        media("paused");
        host.exec("MiviliaCast", "play").ok();
        media("playing");
        host.exec("MiviliaCast", "seek", 12.5).ok();
        // seek takes seconds while the client reports milliseconds: 12.5 s becomes 12500 ms,
        // within 500 ms.
        assertEquals(12500, session().getRemoteMediaClient().getApproximateStreamPosition(), 500);

        session().setVolume(0.9);
        host.exec("MiviliaCast", "volume", 0.2).ok();
        // The expected 1.0 fits 0.2 acting as a step on the current 0.9, with 1.1 capped at 1.0,
        // not as a new level.
        assertEquals(1.0, session().getVolume(), 1e-9);

        host.exec("MiviliaCast", "disconnect").ok();
        assertEquals("ended", next("session").getString("state"));
        host.exec("MiviliaCast", "scan", false).ok();
    }

    @Test public void notificationSkipButtonsAndOptions() throws Exception {
        assertEquals("1", host.exec("MiviliaCast", "available").ok().getMessage());
        // The Cast options must name the plug-in's own receiver, so notification buttons reach it.
        assertEquals(MiviliaMediaIntentReceiver.class.getName(), CastContext.getSharedInstance(app).getCastOptions()
            .getCastMediaOptions().getMediaIntentReceiverClassName());
        // The broadcast is explicit to that receiver; next sends direction 1 and previous -1.
        app.sendBroadcast(new Intent(MediaIntentReceiver.ACTION_SKIP_NEXT).setClass(app, MiviliaMediaIntentReceiver.class));
        assertEquals(1, next("skip").getInt("direction"));
        app.sendBroadcast(new Intent(MediaIntentReceiver.ACTION_SKIP_PREV).setClass(app, MiviliaMediaIntentReceiver.class));
        assertEquals(-1, next("skip").getInt("direction"));
    }

    @Test public void probeFollowsRedirectsAndReadsManifests() throws Exception {
        // The Location is relative, so it resolves against /go to /live/index.m3u8.
        try (Web web = new Web()
                .on("/go", x -> { x.getResponseHeaders().set("Location", "live/index.m3u8"); Web.reply(x, 302, ""); })
                .on("/live/index.m3u8", x -> Web.reply(x, 200, "application/vnd.apple.mpegurl",
                    "#EXTM3U\n#EXT-X-TARGETDURATION:4\n".getBytes()))) {
            JSONObject p = host.exec("MiviliaCast", "probe", web.url("/go")).json();
            assertEquals(200, p.getInt("status"));
            assertEquals(1, p.getInt("redirects"));
            assertEquals(web.url("/live/index.m3u8"), p.getString("finalUrl"));
            assertTrue(p.getString("body").startsWith("#EXTM3U"));
        }
        int closed;
        // Binding port 0 and closing the socket yields a port with no listener, so the connection
        // is refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { closed = s.getLocalPort(); }
        // A failed probe still closes OK and reports the failure in the error field of its JSON.
        assertEquals("network", host.exec("MiviliaCast", "probe", "http://127.0.0.1:" + closed + "/x").json().getString("error"));
    }

    @Test public void notifyPermissionIsAskedThenGranted() throws Exception {
        // The call stays open until the permission result is delivered.
        Host.Call ask = host.exec("MiviliaCast", "notify-permission");
        ShadowActivity.PermissionsRequest req = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", req.requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The result is passed through CordovaInterfaceImpl, which routes it to the plug-in that
        // asked.
        host.cordova.onRequestPermissionResult(req.requestCode, req.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("1", ask.ok().getMessage());
        // Once granted, a second call answers 1 without a new request.
        assertEquals("1", host.exec("MiviliaCast", "notify-permission").ok().getMessage());
    }
}
