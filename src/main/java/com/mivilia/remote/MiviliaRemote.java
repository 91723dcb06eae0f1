/*
 * Cordova plugin that runs a local RemoteServer for pairing and remote control, announces it over
 * mDNS, discovers other devices the same way and relays server events to the page. execute
 * dispatches actions; start and stop run on the Cordova thread pool, the rest answer on the
 * calling thread. Events reach JavaScript only through the callback kept by the "events" action,
 * which push reuses with keepCallback. Paired tokens and a device id persist in private
 * SharedPreferences, and the server can forward requests to RecRuntime's local HTTP server through
 * recProxy.
 */
package com.mivilia.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.mivilia.rec.RecRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Acciones:
 *
 *   start(ajustes, cb)   levanta el servidor de emparejamiento y devuelve
 *                          { port, addresses, id }
 *   stop(cb)
 *   state(estado, cb)    refresca el estado que sirve el servidor
 *   respond(rid, obj)    contesta una orden de control remoto
 *   discover(on, cb)     busqueda mDNS de otros dispositivos
 *   issueCode / paired / forgetAll
 *
 * Eventos que empuja (un solo callback):
 *   { e: 'pair', code }     alguien intenta emparejarse
 *   { e: 'paired', name }   un movil acaba de emparejarse
 *   { e: 'cmd', id, cmd }   una orden desde el movil
 *   { e: 'found', host, port }  dispositivo encontrado por mDNS
 */
public class MiviliaRemote extends CordovaPlugin {
    private static final String TAG = "MiviliaRemote";
    private static final String PREFS = "mivilia_remote";
    private static final String SERVICE_TYPE = "_mivilia._tcp.";
    private static final int FIRST_PORT = 8765;

    private RemoteServer server;
    private CallbackContext events;

    private NsdManager nsd;
    private NsdManager.RegistrationListener registration;
    private NsdManager.DiscoveryListener discovery;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) {
        switch (action) {
            case "start":
            case "stop":
                // Binding sockets and registering mDNS are kept off the thread that calls execute;
                // errors come back as the message text, or "null" if there is none.
                cordova.getThreadPool().execute(() -> {
                    try {
                        if (action.equals("start")) start(args.optJSONObject(0), cb);
                        else {
                            stopServer();
                            cb.success();
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, action + " falló", t);
                        cb.error(String.valueOf(t.getMessage()));
                    }
                });
                return true;

            case "state":
                // A missing or non-object argument is sent as "{}"; with no server running the
                // state is dropped but the call still succeeds.
                if (server != null) server.setState(args.optJSONObject(0) != null ? args.optJSONObject(0).toString() : "{}");
                cb.success();
                return true;

            case "respond":
                if (server != null) server.respond(args.optString(0), args.optJSONObject(1) != null ? args.optJSONObject(1).toString() : "{}");
                cb.success();
                return true;

            case "paired":
                // Without a running server the count comes straight from the saved tokens, so it
                // survives restarts.
                cb.success(server == null ? tokensSaved().size() : server.pairedCount());
                return true;

            case "issueCode":
                // An empty string means there is no server to issue a code.
                cb.success(server == null ? "" : server.issueCode());
                return true;

            case "forgetAll":
                if (server != null) server.forgetAll();
                else prefs().edit().remove("tokens").apply();
                cb.success();
                return true;

            case "discover":
                // Replies at once; any devices found arrive later as "found" events on the events
                // callback.
                cb.success();
                setDiscovery(args.optBoolean(0));
                return true;

            case "events":
                // Only one events callback is held; a later "events" call replaces the earlier
                // one.
                events = cb;
                // NO_RESULT with keepCallback leaves the JavaScript callback open for every later
                // push.
                PluginResult keep = new PluginResult(PluginResult.Status.NO_RESULT);
                keep.setKeepCallback(true);
                cb.sendPluginResult(keep);
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onDestroy() {
        setDiscovery(false);
        stopServer();
    }

    /* ------------------------------ servidor ------------------------------ */

    private SharedPreferences prefs() {
        return cordova.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private Set<String> tokensSaved() {
        // Returns a copy so the set can be changed without touching the instance SharedPreferences
        // keeps.
        return new HashSet<>(prefs().getStringSet("tokens", new HashSet<>()));
    }

    /** El id se crea una vez y se queda guardado en las preferencias. */
    private String deviceId() {
        SharedPreferences p = prefs();
        String id = p.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background, so later calls in this process already read the new
            // id from the in-memory preferences.
            p.edit().putString("id", id).apply();
        }
        return id;
    }

    private synchronized void start(JSONObject o, CallbackContext cb) throws IOException, JSONException {
        // Synchronized and stopping first, so two starts never leave two servers or two mDNS
        // registrations behind.
        stopServer();

        String name = o != null ? o.optString("name", "Mivilia") : "Mivilia";
        String page = o != null ? o.optString("html", "") : "";

        // Lets the server load and save paired tokens in the plugin's preferences without knowing
        // about Android.
        RemoteServer.TokenStore store = new RemoteServer.TokenStore() {
            public Set<String> load() { return tokensSaved(); }
            public void save(Set<String> t) { prefs().edit().putStringSet("tokens", t).apply(); }
        };

        RemoteServer s = null;
        IOException last = null;
        // Tries ports 8765 to 8774 in order and keeps the first that starts; if all ten fail, the
        // last IOException is thrown.
        for (int port = FIRST_PORT; port < FIRST_PORT + 10 && s == null; port++) {
            RemoteServer intento = new RemoteServer(port, deviceId(), name, store, listener());
            try {
                intento.start(30000, false);
                s = intento;
            } catch (IOException e) {
                last = e;
            }
        }
        if (s == null) throw last != null ? last : new IOException("sin puerto libre");

        s.setHtml(page);
        s.setRecProxy(recProxy());
        server = s;

        // Announces the port actually bound, which may not be FIRST_PORT.
        advertise(s.getListeningPort(), name);

        JSONObject r = new JSONObject();
        r.put("port", s.getListeningPort());
        r.put("addresses", new JSONArray(lanAddresses()));
        r.put("id", deviceId());
        cb.success(r);
    }

    /**
     * Reenvia la peticion al servidor HTTP local de RecRuntime (127.0.0.1) con
     * su token y devuelve el codigo de estado y el cuerpo de la respuesta.
     */
    private RemoteServer.RecProxy recProxy() {
        final Context ctx = cordova.getContext();
        // Called for each forwarded request; it starts RecRuntime's HTTP server if needed and uses
        // the port it reports.
        return (method, pathAndQuery, body) -> {
            RecRuntime rt = RecRuntime.get(ctx);
            int port = rt.startHttp();

            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
            try {
                c.setRequestMethod(method);
                c.setConnectTimeout(3000);
                c.setReadTimeout(15000);
                c.setRequestProperty("Authorization", "Bearer " + rt.token);

                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }

                int status = c.getResponseCode();
                // For status 400 or above the body is read from the error stream; either stream
                // may be null, giving an empty body.
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] b = new byte[8192];
                    int n;
                    while ((n = in.read(b)) != -1 && out.size() < 4 * 1024 * 1024) out.write(b, 0, n);
                }
                return new String[] {
                    String.valueOf(status),
                    new String(out.toByteArray(), StandardCharsets.UTF_8)
                };
            } finally {
                c.disconnect();
            }
        };
    }

    private synchronized void stopServer() {
        RemoteServer s = server;
        // The field is cleared before shutdown so actions arriving meanwhile see no server.
        server = null;
        // The mDNS announcement goes before the server so other devices stop finding a port that
        // is closing.
        unadvertise();
        if (s != null) s.shutdown();
    }

    /* ------------------------------- mDNS ------------------------------- */

    private NsdManager nsd() {
        if (nsd == null) nsd = (NsdManager) cordova.getContext().getSystemService(Context.NSD_SERVICE);
        return nsd;
    }

    private void advertise(int port, String name) {
        try {
            // Only one registration is kept; a new one replaces the previous announcement.
            unadvertise();
            NsdServiceInfo info = new NsdServiceInfo();
            // The name takes the first 6 characters of the stored id, e.g. "Mivilia-3f2a9c".
            info.setServiceName("Mivilia-" + deviceId().substring(0, 6));
            info.setServiceType(SERVICE_TYPE);
            info.setPort(port);
            // TXT attributes carry the full device id and the display name for whoever resolves
            // the service.
            info.setAttribute("id", deviceId());
            info.setAttribute("name", name);

            registration = new NsdManager.RegistrationListener() {
                public void onServiceRegistered(NsdServiceInfo i) { Log.i(TAG, "anunciada como " + i.getServiceName()); }
                public void onRegistrationFailed(NsdServiceInfo i, int code) { Log.w(TAG, "mDNS: registro falló " + code); }
                public void onServiceUnregistered(NsdServiceInfo i) {}
                public void onUnregistrationFailed(NsdServiceInfo i, int code) {}
            };
            nsd().registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
        } catch (Throwable t) {
            Log.w(TAG, "mDNS: no se pudo anunciar", t);
            // Cleared so unadvertise has nothing to unregister after a failed registration.
            registration = null;
        }
    }

    private void unadvertise() {
        NsdManager.RegistrationListener r = registration;
        registration = null;
        if (r == null) return;
        try { nsd().unregisterService(r); } catch (Throwable ignore) {}
    }

    // Servicios encontrados pendientes de resolver, de uno en uno.
    private final LinkedList<NsdServiceInfo> toResolve = new LinkedList<>();
    private boolean resolving = false;

    private synchronized void setDiscovery(boolean on) {
        try {
            if (!on) {
                NsdManager.DiscoveryListener d = discovery;
                discovery = null;
                // Pending resolves are dropped so no "found" events come from a search that was
                // turned off.
                toResolve.clear();
                if (d != null) nsd().stopServiceDiscovery(d);
                return;
            }
            // Turning discovery on twice keeps the running search instead of starting a second
            // one.
            if (discovery != null) return;

            discovery = new NsdManager.DiscoveryListener() {
                public void onDiscoveryStarted(String type) {}
                public void onDiscoveryStopped(String type) {}
                public void onStartDiscoveryFailed(String type, int code) {
                    Log.w(TAG, "mDNS: búsqueda falló " + code);
                    // Cleared so a later discover(true) can try again.
                    discovery = null;
                }
                public void onStopDiscoveryFailed(String type, int code) {}
                public void onServiceLost(NsdServiceInfo i) {}
                public void onServiceFound(NsdServiceInfo i) {
                    // resolveService no admite dos a la vez: se encolan para no perder ninguno.
                    enqueueResolve(i);
                }
            };
            nsd().discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (Throwable t) {
            Log.w(TAG, "mDNS: no se pudo buscar", t);
            discovery = null;
        }
    }

    private synchronized void enqueueResolve(NsdServiceInfo info) {
        toResolve.add(info);
        resolveNext();
    }

    private synchronized void resolveNext() {
        // The resolving flag lets only one resolveService run; further services wait in the queue.
        if (resolving || toResolve.isEmpty()) return;
        resolving = true;
        NsdServiceInfo next = toResolve.removeFirst();
        try {
            nsd().resolveService(next, new NsdManager.ResolveListener() {
                public void onResolveFailed(NsdServiceInfo i, int code) { done(); }
                public void onServiceResolved(NsdServiceInfo i) {
                    try {
                        if (i.getHost() != null) {
                            JSONObject e = new JSONObject();
                            e.put("e", "found");
                            e.put("host", i.getHost().getHostAddress());
                            e.put("port", i.getPort());
                            push(e);
                        }
                    } catch (JSONException ignore) {}
                    done();
                }
                private void done() {
                    // Takes the plugin monitor because the listener runs on an NSD thread, then
                    // starts the next queued service.
                    synchronized (MiviliaRemote.this) { resolving = false; }
                    resolveNext();
                }
            });
        } catch (Throwable e) {
            // If resolveService throws, the service is dropped and the flag cleared so the next
            // enqueue can start a resolve.
            resolving = false;
        }
    }

    /* ------------------------------ eventos ------------------------------ */

    private RemoteServer.Listener listener() {
        return new RemoteServer.Listener() {
            public void onPairRequest(String code) { emit("pair", "code", code); }
            public void onPaired(String name) { emit("paired", "name", name); }
            // The command object is nested as is; id is what the page passes back in respond.
            public void onCommand(String id, JSONObject cmd) {
                try {
                    JSONObject e = new JSONObject();
                    e.put("e", "cmd");
                    e.put("id", id);
                    e.put("cmd", cmd);
                    push(e);
                } catch (JSONException ignore) {}
            }
        };
    }

    private void emit(String type, String key, String value) {
        try {
            JSONObject e = new JSONObject();
            e.put("e", type);
            e.put(key, value);
            push(e);
        } catch (JSONException ignore) {}
    }

    private void push(JSONObject e) {
        CallbackContext cb = events;
        // Events raised before the page registers an events callback are dropped.
        if (cb == null) return;
        PluginResult r = new PluginResult(PluginResult.Status.OK, e);
        r.setKeepCallback(true);
        cb.sendPluginResult(r);
    }

    /* ------------------------------- redes ------------------------------- */

    /** Direcciones IPv4 privadas de las interfaces activas. */
    private static List<String> lanAddresses() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // Only IPv4 site-local addresses (10/8, 172.16/12, 192.168/16) on active
                    // non-loopback interfaces; any error returns whatever was gathered so far.
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) out.add(a.getHostAddress());
                }
            }
        } catch (Exception ignore) {}
        return out;
    }
}
