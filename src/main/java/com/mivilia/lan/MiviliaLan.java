/*
 * A Cordova plugin that owns at most one LanServer and relays between it and JavaScript.
 * addresses, network and events answer on the calling thread. start, respond and stop run on the
 * thread pool through the synchronized handle, because starting binds sockets and stopping can
 * wait about two seconds. The kept "events" callback carries every server event as {e, ...} JSON,
 * and respond passes the WebView's answer for an id back to the blocked HTTP request. The destroy
 * and reset hooks shut the server down.
 */
package com.mivilia.lan;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puente del servidor LAN: arranca y detiene LanServer, reenvía sus eventos al
 * WebView y le pasa las respuestas del puesto.
 */
public class MiviliaLan extends CordovaPlugin {
    private static final String TAG = "MiviliaLan";
    private static final int FIRST_PORT = 8080;
    /**
     * Each started server accepts requests for 10 minutes.
     */
    private static final long TTL_MS = 10 * 60 * 1000L;

    /**
     * Only read or replaced inside synchronized handle or stopServer.
     */
    private LanServer server;
    /**
     * Each "events" call replaces it, so only the most recent JS callback receives events.
     */
    private CallbackContext events;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) {
        switch (action) {
            case "addresses":
                cb.success(new JSONArray(LanServer.lanAddresses()));
                return true;
            case "network": {
                // Tipo de enlace activo; "local" indica Wi-Fi o Ethernet.
                String type = "none";
                try {
                    android.net.ConnectivityManager cm =
                        (android.net.ConnectivityManager) cordova.getContext()
                            .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                    // Any failure here, such as a missing permission, leaves type as "none".
                    android.net.Network n = cm == null ? null : cm.getActiveNetwork();
                    android.net.NetworkCapabilities nc = n == null ? null
                        : cm.getNetworkCapabilities(n);
                    if (nc != null) {
                        // Checked in this order, so a network with several transports reports the
                        // first match: Wi-Fi before Ethernet before cellular.
                        if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI))
                            type = "wifi";
                        else if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET))
                            type = "ethernet";
                        else if (nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR))
                            type = "cellular";
                        else type = "other";
                    }
                } catch (Throwable ignored) {}
                try {
                    JSONObject r = new JSONObject();
                    r.put("type", type);
                    // Example: "wifi" gives local true, and "cellular" or "none" gives false.
                    r.put("local", type.equals("wifi") || type.equals("ethernet"));
                    cb.success(r);
                } catch (JSONException e) { cb.error(e.getMessage()); }
                return true;
            }
            case "events":
                events = cb;
                // NO_RESULT with keepCallback leaves the JS callback registered without firing it,
                // so emit can use it later.
                PluginResult keep = new PluginResult(PluginResult.Status.NO_RESULT);
                keep.setKeepCallback(true);
                cb.sendPluginResult(keep);
                return true;
            case "start":
            case "respond":
            case "stop":
                // Nunca en el hilo principal de Android.
                cordova.getThreadPool().execute(() -> {
                    try { handle(action, args, cb); }
                    catch (Throwable t) {
                        Log.e(TAG, action + " falló", t);
                        // A Throwable with no message is reported as the string "null".
                        cb.error(String.valueOf(t.getMessage()));
                    }
                });
                return true;
            default:
                return false;
        }
    }

    /**
     * Synchronized on the plugin, so start, respond, stop and the lifecycle hooks never overlap.
     */
    private synchronized void handle(String action, JSONArray a, CallbackContext cb)
            throws JSONException, IOException {
        switch (action) {
            case "start": {
                // Any running server is shut down first, and its "stopped" event carries the
                // reason "restart".
                stopServer("restart");
                JSONObject o = a.getJSONObject(0);
                String pin = o.getString("pin");
                String html = o.getString("html");
                LanServer s = null;
                IOException last = null;
                // Primer puerto libre entre FIRST_PORT y FIRST_PORT + 19.
                for (int p = FIRST_PORT; p < FIRST_PORT + 20 && s == null; p++) {
                    // A NanoHTTPD instance is tied to one port, so each try builds a new server
                    // with its own listener.
                    LanServer cand = new LanServer(p, pin, html, TTL_MS, listener());
                    try {
                        // Timeout de socket de 15 s, hilo no daemon.
                        cand.start(15000, false);
                        s = cand;
                    } catch (IOException e) { last = e; }
                }
                // If no port was free, the last bind error is rethrown and reaches JS through the
                // catch in execute.
                if (s == null) throw last != null ? last : new IOException("sin puerto libre");
                server = s;
                List<String> addrs = LanServer.lanAddresses();
                JSONObject r = new JSONObject();
                // The port that actually bound, reported together with the current LAN addresses.
                r.put("port", s.getListeningPort());
                r.put("addresses", new JSONArray(addrs));
                Log.i(TAG, "servidor en " + addrs + ":" + s.getListeningPort());
                cb.success(r);
                return;
            }
            case "respond":
                // args are [id, answerObject]. With no server running, the call still succeeds and
                // does nothing.
                if (server != null) server.respond(a.getString(0), a.getJSONObject(1).toString());
                cb.success();
                return;
            case "stop":
                stopServer("user");
                cb.success();
                return;
            default:
                cb.error("acción desconocida: " + action);
        }
    }

    private synchronized void stopServer(String reason) {
        // The field is cleared before shutdown, so later actions see no server while it is
        // closing. Synchronized like handle, so destroy and reset wait for a start in progress.
        LanServer s = server;
        server = null;
        if (s != null) s.shutdown(reason);
    }

    /**
     * Turns each server event into {e: "provider" | "locked" | "stopped", ...}. A JSONException
     * leaves the message partly filled but it is still sent.
     */
    private LanServer.Listener listener() {
        return new LanServer.Listener() {
            public void onProvider(String id, JSONObject data) {
                JSONObject m = new JSONObject();
                try { m.put("e", "provider"); m.put("id", id); m.put("data", data); }
                catch (JSONException ignored) {}
                emit(m);
            }
            public void onLocked() {
                JSONObject m = new JSONObject();
                try { m.put("e", "locked"); } catch (JSONException ignored) {}
                emit(m);
            }
            public void onStopped(String reason) {
                JSONObject m = new JSONObject();
                try { m.put("e", "stopped"); m.put("reason", reason); }
                catch (JSONException ignored) {}
                emit(m);
            }
        };
    }

    private void emit(JSONObject msg) {
        CallbackContext cb = events;
        // Events raised before JS has called "events" are dropped.
        if (cb == null) return;
        PluginResult r = new PluginResult(PluginResult.Status.OK, msg);
        // The callback is kept so the same JS callback can receive further events.
        r.setKeepCallback(true);
        cb.sendPluginResult(r);
    }

    @Override
    public void onDestroy() { stopServer("destroy"); super.onDestroy(); }

    /**
     * A WebView reset shuts the server down the same way, with the reason "reset".
     */
    @Override
    public void onReset() { stopServer("reset"); super.onReset(); }
}
