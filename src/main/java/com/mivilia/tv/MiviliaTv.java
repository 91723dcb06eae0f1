package com.mivilia.tv;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puente con Android TV: abre URLs y videos fuera de la app, comparte texto,
 * recibe los enlaces entrantes y publica la fila «Seguir viendo» del sistema
 * (esto último solo en aparatos TV).
 */
public class MiviliaTv extends CordovaPlugin {
    private static final int MAX_ITEMS = 12;
    private static final String TAG = "MiviliaTv";
    /* Reproductores conocidos (paquete, nombre) que se ofrecen si están instalados. */
    private static final String[][] PLAYERS = {
        {"org.videolan.vlc", "VLC"},
        {"com.mxtech.videoplayer.ad", "MX Player"},
        {"com.mxtech.videoplayer.pro", "MX Player Pro"},
        {"is.xyz.mpv", "mpv"},
        {"com.brouken.player", "Just Player"},
        {"org.xbmc.kodi", "Kodi"},
        {"com.kmplayer", "KMPlayer"},
    };

    /* Callback vivo que recibe los enlaces que llegan con la app ya abierta. */
    private CallbackContext links;
    /* Enlace con el que se lanzó la app (o que llegó sin oyente), pendiente
     * de entregar con «launchLink». */
    private String pending = "";

    @Override
    public void pluginInitialize() {
        /* Intent de lanzamiento: se guarda hasta que el lado JS lo pida. */
        // The launch intent's link waits here until "launchLink" is called. It is "" when the app
        // was not opened by an accepted link.
        pending = linkOf(cordova.getActivity().getIntent());
        bindMenuKey();
        bindVoiceKeys();
    }

    @Override
    public void onReset() { bindMenuKey(); }

    /*
     * Lleva la tecla MENÚ al JS en aparatos TV; se vuelve a aplicar en cada
     * onReset.
     */
    private void bindMenuKey() {
        try {
            // This is re-checked on every call because onReset re-applies it.
            if (isTv() && webView != null)
                webView.setButtonPlumbedToJs(KeyEvent.KEYCODE_MENU, true);
        } catch (Throwable t) { Log.w(TAG, "no se pudo enchufar la tecla de menú", t); }
    }

    /*
     * Teclas de búsqueda, voz y asistente: se consumen en el WebView y, al
     * soltarlas, se avisa al JS con el evento de documento 'voicekey'.
     */
    private void bindVoiceKeys() {
        try {
            if (!isTv() || webView == null || webView.getView() == null) return;
            webView.getView().setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_SEARCH
                            && keyCode != KeyEvent.KEYCODE_VOICE_ASSIST
                            && keyCode != KeyEvent.KEYCODE_ASSIST) return false;
                    // Only the key release fires 'voicekey', so one press gives one event.
                    // Key-down events, including repeats, are swallowed without notice.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                try {
                                    webView.getEngine().evaluateJavascript(
                                        "cordova.fireDocumentEvent('voicekey')", null);
                                } catch (Throwable t) { Log.w(TAG, "voicekey", t); }
                            }
                        });
                    /* Consumida tanto al pulsar como al soltar, para que no
                     * siga su camino habitual. */
                    return true;
                }
            });
        } catch (Throwable t) { Log.w(TAG, "no se pudieron enchufar las teclas de voz", t); }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) {
        switch (action) {
            case "available":
                callback.success(isTv() ? 1 : 0);
                return true;
            case "openUrl": {
                /* Abre una URL http(s) en el navegador; responde 1 si se
                 * abrió y 0 si no. */
                final String url = args.optString(0, "");
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    callback.error("bad_url");
                    return true;
                }
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            cordova.getActivity().startActivity(intent);
                            callback.success(1);
                        } catch (Exception e) {
                            // A failure to start is reported as success(0), not as an error. JS
                            // can then tell a rejected URL ("bad_url") from a device that could
                            // not open it.
                            callback.success(0);  /* sin navegador en el aparato */
                        }
                    }
                });
                return true;
            }
            case "share": {
                /* Compartir = hoja de compartir de Android con texto plano. */
                final String subject = args.optString(0, "");
                final String text = args.optString(1, "");
                if (text.isEmpty()) { callback.error("empty"); return true; }
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            Intent send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            if (!subject.isEmpty())
                                send.putExtra(Intent.EXTRA_SUBJECT, subject);
                            send.putExtra(Intent.EXTRA_TEXT, text);
                            Intent chooser = Intent.createChooser(send,
                                subject.isEmpty() ? null : subject);
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            cordova.getActivity().startActivity(chooser);
                            callback.success(1);
                        } catch (Exception e) {
                            callback.success(0);
                        }
                    }
                });
                return true;
            }
            case "players": {
                /* Reproductores de PLAYERS instalados, en el orden de la lista. */
                JSONArray out = new JSONArray();
                PackageManager pm = cordova.getContext().getPackageManager();
                for (String[] p : PLAYERS) {
                    try {
                        if (pm.getLaunchIntentForPackage(p[0]) == null) continue;
                        JSONObject o = new JSONObject();
                        o.put("id", p[0]); o.put("name", p[1]); out.put(o);
                    } catch (Exception ignore) { /* se salta ese paquete */ }
                }
                callback.success(out);
                return true;
            }
            case "openVideo": {
                /* Entrega la URL del video a un reproductor externo con un
                 * intent VIEW; sin paquete indicado se muestra el selector. */
                final String url = args.optString(0, "");
                final String title = args.optString(1, "");
                final String mime = args.optString(2, "");
                final int positionMs = args.optInt(3, 0);
                final String pkg = args.optString(4, "");
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    callback.error("bad_url");
                    return true;
                }
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndTypeAndNormalize(Uri.parse(url),
                                mime.isEmpty() ? "video/*" : mime);
                            if (!title.isEmpty()) intent.putExtra("title", title);
                            // The position extra is only sent when it is positive, so a start at 0
                            // omits it.
                            if (positionMs > 0) intent.putExtra("position", positionMs);
                            intent.putExtra("return_result", false);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (!pkg.isEmpty()) {
                                // If the given package is not installed or cannot handle the
                                // intent, startActivity throws and the reply is success(0).
                                intent.setPackage(pkg);
                                cordova.getActivity().startActivity(intent);
                            } else {
                                Intent chooser = Intent.createChooser(intent,
                                    title.isEmpty() ? null : title);
                                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                cordova.getActivity().startActivity(chooser);
                            }
                            callback.success(1);
                        } catch (Exception e) {
                            Log.w(TAG, "openVideo", e);
                            callback.success(0);
                        }
                    }
                });
                return true;
            }
            case "launchLink": {
                /* El enlace pendiente, una sola vez; vacío si no lo hay. */
                String link = pending;
                // Clearing after reading makes the link deliverable once. A second call returns
                // "".
                pending = "";
                callback.success(link);
                return true;
            }
            case "links": {
                /* Se queda el callback vivo: cada enlace que alcance la app
                 * ya arrancada llega por aquí (onNewIntent). */
                links = callback;
                // NO_RESULT with keepCallback leaves the JS callback open for later enlaces. A new
                // "links" call replaces the stored callback, and the previous one receives nothing
                // more.
                PluginResult keep = new PluginResult(PluginResult.Status.NO_RESULT);
                keep.setKeepCallback(true);
                callback.sendPluginResult(keep);
                return true;
            }
            case "publish":
                // Provider queries and writes run on Cordova's thread pool rather than the UI
                // thread.
                cordova.getThreadPool().execute(() -> {
                    try {
                        publish(args.optJSONArray(0));
                        callback.success();
                    } catch (Exception e) {
                        Log.w(TAG, "publish", e);
                        callback.error(String.valueOf(e.getMessage()));
                    }
                });
                return true;
            case "clear":
                cordova.getThreadPool().execute(() -> {
                    try {
                        // Clearing is publishing an empty list, so every row carrying an internal
                        // id is deleted.
                        publish(new JSONArray());
                        callback.success();
                    } catch (Exception e) {
                        callback.error(String.valueOf(e.getMessage()));
                    }
                });
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        String link = linkOf(intent);
        if (link.isEmpty()) return;
        // While no listener is registered, only the latest link is kept, and it overwrites any
        // earlier pending one, including the launch link.
        if (links != null) {
            /* Hay oyente: se entrega directo. */
            PluginResult pr = new PluginResult(PluginResult.Status.OK, link);
            pr.setKeepCallback(true);
            links.sendPluginResult(pr);
        } else {
            /* Sin oyente todavía: queda pendiente para «launchLink». */
            pending = link;
        }
    }

    /* El enlace que trae un intent VIEW, o vacío si no trae ninguno. Acepta
     * el scheme interno «mivilia://» y los https bajo /link del dominio
     * propio. */
    private static String linkOf(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()))
            return "";
        Uri data = intent.getData();
        if (data == null) return "";
        String scheme = data.getScheme();
        // The internal scheme is accepted with any host and path and returned whole.
        if ("mivilia".equals(scheme)) return data.toString();
        String host = data.getHost();
        String path = data.getPath();
        // Only https on the two listed hosts with a path starting "/link" qualifies. Plain http
        // returns "".
        return "https".equals(scheme)
            && host != null && (host.equals("tvlinks.example") || host.equals("www.tvlinks.example"))
            && path != null && path.startsWith("/link")
            ? data.toString() : "";
    }

    private boolean isTv() {
        return cordova.getContext().getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private void publish(JSONArray items) throws Exception {
        // On non-TV devices this returns without touching anything, and "publish" and "clear"
        // still report success.
        if (!isTv()) return;
        Context ctx = cordova.getContext();
        ContentResolver resolver = ctx.getContentResolver();
        /* Índice actual: id interno → id del sistema. */
        Map<String, Long> existing = new HashMap<>();
        try (Cursor cursor = resolver.query(TvContractCompat.WatchNextPrograms.CONTENT_URI,
                WatchNextProgram.PROJECTION, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                WatchNextProgram p = WatchNextProgram.fromCursor(cursor);
                // Rows without an internal provider id never enter the index, so this method never
                // updates or deletes them.
                if (p.getInternalProviderId() != null)
                    existing.put(p.getInternalProviderId(), p.getId());
            }
        }
        Set<String> keep = new HashSet<>();
        // At most MAX_ITEMS (12) entries are published and the rest are ignored. Their ids never
        // reach keep, so rows from earlier calls for entries 13 onwards are deleted below. A null
        // array gives count 0, which empties the row just as "clear" does.
        int count = items == null ? 0 : Math.min(items.length(), MAX_ITEMS);
        for (int i = 0; i < count; i++) {
            // A missing "id" or "link" throws here and aborts the whole publish. Rows already
            // inserted or updated stay, and the deletion pass below never runs. The exception
            // message goes to the JS error callback.
            JSONObject it = items.getJSONObject(i);
            String id = it.getString("id");
            keep.add(id);
            // A missing "updated" takes the current time, so that entry counts as engaged right
            // now. A missing "movie" makes it a series.
            WatchNextProgram.Builder b = new WatchNextProgram.Builder()
                .setType(it.optBoolean("movie") ? TvContractCompat.PreviewProgramColumns.TYPE_MOVIE
                                                : TvContractCompat.PreviewProgramColumns.TYPE_TV_SERIES)
                .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                .setLastEngagementTimeUtcMillis(it.optLong("updated", System.currentTimeMillis()))
                .setTitle(it.optString("title", ""))
                .setInternalProviderId(id)
                .setIntentUri(Uri.parse(it.getString("link")));
            String poster = it.optString("poster", "");
            // Any value starting with "http" (so https too) is used as poster art. Anything else
            // leaves the poster unset.
            if (poster.startsWith("http")) {
                b.setPosterArtUri(Uri.parse(poster));
                b.setPosterArtAspectRatio(
                    TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3);
            }
            int duration = it.optInt("duration", 0);
            int position = it.optInt("position", 0);
            if (duration > 0) {
                b.setDurationMillis(duration);
                // The position is clamped to [0, duration]. For example, position 90000 with
                // duration 60000 stores 60000, and -500 stores 0. Without a positive duration,
                // neither duration nor position is written.
                b.setLastPlaybackPositionMillis(Math.max(0, Math.min(position, duration)));
            }
            Long known = existing.get(id);
            // The internal id decides between updating the existing system row and inserting a new
            // one, so publishing the same id twice does not duplicate it in the row.
            Uri row = known != null ? TvContractCompat.buildWatchNextProgramUri(known) : null;
            if (row != null) {
                resolver.update(row, b.build().toContentValues(), null, null);
            } else {
                resolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI,
                    b.build().toContentValues());
            }
        }
        /* Lo que ya no va en la lista sale de la fila. */
        for (Map.Entry<String, Long> e : existing.entrySet()) {
            // Only ids seen in the provider's index can be removed. An id repeated within items is
            // kept once.
            if (!keep.contains(e.getKey())) {
                resolver.delete(
                    TvContractCompat.buildWatchNextProgramUri(e.getValue()), null, null);
            }
        }
    }
}
