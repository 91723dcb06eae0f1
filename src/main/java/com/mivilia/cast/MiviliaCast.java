/*
 * Bridges a Cordova WebView to the Cast framework: execute() takes each JS action, runs Cast calls
 * on the UI thread and stream probes on Cordova's thread pool, and replies through that action's
 * callback. State changes flow the other way through one kept-open callback registered by the
 * "events" action: route lists while scanning, session start, end and failure, media status from
 * the watched RemoteMediaClient, and skip presses from the notification receiver. init() lazily
 * creates the CastContext, router, selector and listeners and must succeed before scan or connect
 * touch the router. session() and client() look up the current session on every call instead of
 * caching it.
 */
package com.mivilia.cast;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class MiviliaCast extends CordovaPlugin {

    private static final String TAG = "MiviliaCast";
    /**
     * Passed to requestPermission and matched in onRequestPermissionResult to find the pending
     * permissionCallback.
     */
    private static final int REQ_NOTIF = 4731;

    private CastContext castContext;
    private MediaRouter router;
    private MediaRouteSelector selector;
    /**
     * Long-lived callback from the "events" action; push() sends every event to it.
     */
    private CallbackContext events;
    /**
     * Holds the notify-permission reply until the system dialog returns.
     */
    private CallbackContext permissionCallback;

    /**
     * Registered only while scanning; any route added, removed or changed resends the full
     * filtered route list.
     */
    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo ri) { emitRoutes(); }
        @Override public void onRouteRemoved(MediaRouter r, MediaRouter.RouteInfo ri) { emitRoutes(); }
        @Override public void onRouteChanged(MediaRouter r, MediaRouter.RouteInfo ri) { emitRoutes(); }
    };

    /**
     * Kept so the callback and progress listener can later be removed from the same client they
     * were added to.
     */
    private RemoteMediaClient watched;
    private final RemoteMediaClient.Callback mediaCallback =
        new RemoteMediaClient.Callback() {
            @Override public void onStatusUpdated() { emitMedia(); }
        };
    /**
     * Called at the interval set in started(), so position updates flow even without status
     * changes.
     */
    private final RemoteMediaClient.ProgressListener progressListener =
        (pos, dur) -> emitMedia();

    /**
     * Session outcomes become "session" events; a resume is treated like a start so media watching
     * is attached again, and a failed resume is reported as ended.
     */
    private final SessionManagerListener<CastSession> sessionListener =
        new SessionManagerListener<CastSession>() {
            @Override public void onSessionStarted(CastSession s, String sid) { started(s); }
            @Override public void onSessionResumed(CastSession s, boolean wasSuspended) { started(s); }
            @Override public void onSessionEnded(CastSession s, int error) { ended(); }
            @Override public void onSessionResumeFailed(CastSession s, int error) { ended(); }
            @Override public void onSessionStartFailed(CastSession s, int error) {
                send(new JSONObject(), "session", "state", "failed");
            }
            @Override public void onSessionStarting(CastSession s) {}
            @Override public void onSessionEnding(CastSession s) {}
            @Override public void onSessionResuming(CastSession s, String sid) {}
            @Override public void onSessionSuspended(CastSession s, int reason) {}
        };

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) {
        switch (action) {
            case "events": {
                // keep the callback open so events can be pushed to it
                events = cb;
                PluginResult keep = new PluginResult(PluginResult.Status.NO_RESULT);
                keep.setKeepCallback(true);
                cb.sendPluginResult(keep);
                return true;
            }
            case "notify-permission":
                // POST_NOTIFICATIONS is a runtime permission only from API 33. When it is not
                // needed or already granted, the reply is 1 at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && cordova.getActivity().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                    permissionCallback = cb;
                    cordova.requestPermission(this, REQ_NOTIF, Manifest.permission.POST_NOTIFICATIONS);
                    return true;
                }
                cb.success(1);
                return true;
            case "probe": {
                final String url = args.optString(0);
                // The probe does blocking network I/O, so it runs off the UI thread; CastProbe
                // reports its own failures inside the result, so cb.error only covers anything
                // thrown past it.
                cordova.getThreadPool().execute(() -> {
                    try {
                        // 6000 ms serves as both the connect and the read timeout.
                        JSONObject r = CastProbe.probe(url, 6000);
                        cb.success(r);
                    } catch (Throwable e) { cb.error(String.valueOf(e.getMessage())); }
                });
                return true;
            }
            case "available":
                // Replies 1 or 0; the first call also performs the lazy initialisation.
                ui(() -> cb.success(init() ? 1 : 0));
                return true;
            case "scan":
                ui(() -> {
                    if (!init()) { cb.error("unavailable"); return; }
                    // A missing or non-boolean argument reads as false, which stops scanning.
                    boolean on = args.optBoolean(0);
                    setScanning(on);
                    cb.success();
                });
                return true;
            case "connect":
                ui(() -> {
                    if (!init()) { cb.error("unavailable"); return; }
                    String id = args.optString(0);
                    // Only a route that passes the Cast selector may be chosen. Selecting it makes
                    // the framework start a session whose outcome arrives later as a session
                    // event, so success here means only that the route was selected.
                    for (MediaRouter.RouteInfo ri : router.getRoutes()) {
                        if (ri.getId().equals(id) && ri.matchesSelector(selector)) {
                            router.selectRoute(ri);
                            cb.success();
                            return;
                        }
                    }
                    cb.error("not-found");
                });
                return true;
            case "disconnect":
                ui(() -> {
                    if (castContext != null) {
                        // true also stops the receiver application on the device.
                        castContext.getSessionManager().endCurrentSession(true);
                    }
                    cb.success();
                });
                return true;
            case "load":
                ui(() -> {
                    RemoteMediaClient c = client();
                    if (c == null) { cb.error("no-session"); return; }
                    try {
                        // buildRequest throws when the object has no "url", and that message is
                        // returned as the error.
                        c.load(buildRequest(args.getJSONObject(0)));
                        cb.success();
                    } catch (Exception e) { cb.error(String.valueOf(e.getMessage())); }
                });
                return true;
            case "play":
            case "pause":
            case "seek":
                ui(() -> {
                    RemoteMediaClient c = client();
                    if (c == null) { cb.error("no-session"); return; }
                    if (action.equals("play")) c.play();
                    else if (action.equals("pause")) c.pause();
                    else {
                        // Seconds from JS become milliseconds, e.g. 12.5 gives 12500; a missing
                        // argument seeks to 0.
                        double t = args.optDouble(0, 0.0);
                        c.seek(new MediaSeekOptions.Builder().setPosition((long) (t * 1000)).build());
                    }
                    cb.success();
                });
                return true;
            case "volume":
                ui(() -> {
                    CastSession s = session();
                    if (s == null) { cb.error("no-session"); return; }
                    try {
                        // The argument is a change to the current level, clamped to 0..1: at 0.95
                        // a step of +0.1 gives 1.0, and at 0.05 a step of -0.1 gives 0.0.
                        double level = s.getVolume() + args.optDouble(0, 0.0);
                        s.setVolume(Math.max(0.0, Math.min(1.0, level)));
                        cb.success();
                    } catch (Exception e) { cb.error(String.valueOf(e.getMessage())); }
                });
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_NOTIF && permissionCallback != null) {
            // An empty result, as after a cancelled dialog, is reported as 0.
            permissionCallback.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? 1 : 0);
            // Cleared so only the pending request's reply uses this callback.
            permissionCallback = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared outside the UI post so notification skips stop reaching this instance at once.
        MiviliaMediaIntentReceiver.listener = null;
        ui(() -> {
            // setScanning returns early when not scanning, so router is not touched even if init
            // never ran.
            setScanning(false);
            unwatch();
            if (castContext != null) {
                castContext.getSessionManager()
                    .removeSessionManagerListener(sessionListener, CastSession.class);
            }
        });
    }

    /**
     * Posts to the activity's main thread and returns before r runs, which is why every UI action
     * replies from inside its runnable.
     */
    private void ui(Runnable r) { cordova.getActivity().runOnUiThread(r); }

    private boolean init() {
        // After one success later calls return at once; a failure leaves castContext null so the
        // next call tries again.
        if (castContext != null) return true;
        try {
            Context ctx = cordova.getContext();
            // Without working Play services the Cast framework cannot be created, so availability
            // is reported as false.
            if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(ctx)
                    != ConnectionResult.SUCCESS) return false;
            castContext = CastContext.getSharedInstance(ctx);
            router = MediaRouter.getInstance(ctx);
            // Limits discovery to devices that can run the default media receiver, the same
            // receiver set in MiviliaCastOptions.
            selector = new MediaRouteSelector.Builder()
                .addControlCategory(
                    CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                .build();
            // Added only once because a later init returns early; onDestroy removes it.
            castContext.getSessionManager()
                .addSessionManagerListener(sessionListener, CastSession.class);
            // notification previous/next buttons are forwarded as skip events
            MiviliaMediaIntentReceiver.listener = dir -> {
                try {
                    JSONObject o = new JSONObject();
                    o.put("e", "skip");
                    o.put("direction", dir);
                    push(o);
                } catch (Exception ignored) {}
            };
            return true;
        } catch (Throwable e) {
            // Play Services / Cast unavailable on this device
            Log.w(TAG, "Cast no disponible", e);
            castContext = null;
            return false;
        }
    }

    private boolean scanning;

    /**
     * Returns at once when the state already matches, which keeps the route callback from being
     * added twice.
     */
    private void setScanning(boolean on) {
        if (on == scanning) return;
        scanning = on;
        if (on) {
            // Discovery and active scanning are requested only while this callback is registered.
            router.addCallback(selector, routeCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY | MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            // Routes found before the callback was added are sent at once instead of waiting for a
            // change.
            emitRoutes();
        } else {
            router.removeCallback(routeCallback);
        }
    }

    private CastSession session() {
        return castContext == null ? null
            : castContext.getSessionManager().getCurrentCastSession();
    }

    private RemoteMediaClient client() {
        CastSession s = session();
        return s == null ? null : s.getRemoteMediaClient();
    }

    private void started(CastSession s) {
        RemoteMediaClient rmc = s.getRemoteMediaClient();
        // Start and resume can report a client that is already watched, so registering again is
        // skipped; a different client replaces the old one after the old one's listeners are
        // removed.
        if (rmc != null && rmc != watched) {
            unwatch();
            watched = rmc;
            rmc.registerCallback(mediaCallback);
            // Progress is reported every 1000 ms.
            rmc.addProgressListener(progressListener, 1000);
        }
        // The name is empty when the session has no device.
        String device = s.getCastDevice() != null
            ? s.getCastDevice().getFriendlyName() : "";
        try {
            JSONObject o = new JSONObject();
            o.put("name", device);
            send(o, "session", "state", "started");
        } catch (Exception ignored) {}
    }

    private void ended() {
        // Detaches the old client so it sends no more media events.
        unwatch();
        send(new JSONObject(), "session", "state", "ended");
    }

    private void unwatch() {
        if (watched != null) {
            watched.unregisterCallback(mediaCallback);
            watched.removeProgressListener(progressListener);
            watched = null;
        }
    }

    /**
     * Converts the JS media object: "live" selects generic metadata and a live stream, otherwise a
     * movie with a buffered stream. "position" is in seconds, e.g. 90.5 gives a start time of
     * 90500 ms, and playback starts on load.
     */
    private MediaLoadRequestData buildRequest(JSONObject m) throws Exception {
        boolean live = m.optBoolean("live");
        MediaMetadata md = new MediaMetadata(
            live ? MediaMetadata.MEDIA_TYPE_GENERIC : MediaMetadata.MEDIA_TYPE_MOVIE);
        md.putString(MediaMetadata.KEY_TITLE, m.optString("title"));
        String sub = m.optString("subtitle");
        if (!sub.isEmpty()) md.putString(MediaMetadata.KEY_SUBTITLE, sub);
        String poster = m.optString("poster");
        // Only values beginning with "http", which includes "https", become artwork.
        if (poster.startsWith("http"))
            md.addImage(new WebImage(Uri.parse(poster)));

        MediaInfo info = new MediaInfo.Builder(m.getString("url"))
            .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(m.optString("contentType", "video/mp4"))
            .setMetadata(md)
            .build();
        return new MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(true)
            .setCurrentTime((long) (m.optDouble("position", 0.0) * 1000))
            .build();
    }

    private void emitRoutes() {
        if (router == null) return;
        try {
            JSONArray arr = new JSONArray();
            for (MediaRouter.RouteInfo ri : router.getRoutes()) {
                // The default and Bluetooth routes and any route outside the Cast selector are
                // left out; the whole remaining list is sent each time so JS can replace its copy.
                if (ri.isDefaultOrBluetooth() || !ri.matchesSelector(selector)) continue;
                JSONObject ro = new JSONObject();
                ro.put("id", ri.getId());
                ro.put("name", ri.getName());
                arr.put(ro);
            }
            JSONObject o = new JSONObject();
            o.put("e", "routes");
            o.put("routes", arr);
            push(o);
        } catch (Exception ignored) {}
    }

    private void emitMedia() {
        RemoteMediaClient rmc = watched;
        // Nothing is sent when no client is watched.
        if (rmc == null) return;
        try {
            String state;
            String idle = "";
            // Buffering and loading both map to "buffering"; every other state is "idle", with
            // idle set only for the finished or error reasons and left empty otherwise.
            switch (rmc.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_PLAYING: state = "playing"; break;
                case MediaStatus.PLAYER_STATE_PAUSED: state = "paused"; break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_LOADING: state = "buffering"; break;
                default: {
                    state = "idle";
                    int r = rmc.getIdleReason();
                    if (r == MediaStatus.IDLE_REASON_FINISHED) idle = "finished";
                    else if (r == MediaStatus.IDLE_REASON_ERROR) idle = "error";
                    break;
                }
            }
            JSONObject o = new JSONObject();
            o.put("e", "media");
            o.put("state", state);
            o.put("idle", idle);
            // Milliseconds become seconds, and a negative duration is sent as 0.
            o.put("position", rmc.getApproximateStreamPosition() / 1000.0);
            o.put("duration", Math.max(0L, rmc.getStreamDuration()) / 1000.0);
            push(o);
        } catch (Exception ignored) {}
    }

    /**
     * Adds the event name plus one key and value to the given object, which may already hold
     * fields such as the device name.
     */
    private void send(JSONObject o, String e, String k, String v) {
        try {
            o.put("e", e);
            o.put(k, v);
            push(o);
        } catch (Exception ignored) {}
    }

    private void push(JSONObject o) {
        // Events raised before the "events" action registered a callback are dropped.
        if (events == null) return;
        PluginResult r = new PluginResult(PluginResult.Status.OK, o);
        // Keeping the callback lets the same JS handler receive every later event.
        r.setKeepCallback(true);
        events.sendPluginResult(r);
    }
}
