/*
 * An embedded NanoHTTPD server through which a device on the local network submits a form and
 * waits for the app's answer. serve rejects expired, stopping and non-private requests. It sends
 * GET / to the fixed HTML and POST /add to add, which checks the PIN, hands the body to the
 * Listener under a random id, and blocks the request thread on a latch until respond supplies JSON
 * or 60 s pass. Failure counters and lock time are shared between request threads under the
 * object's monitor. The pending map links respond and shutdown to the waiting requests.
 */
package com.mivilia.lan;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servidor HTTP para el formulario del proveedor en red local.
 *
 *  - solo atiende a direcciones privadas; el PIN se compara en tiempo constante;
 *    bloqueo de LOCK_MS tras MAX_STRIKES fallos y cierre tras MAX_TOTAL_FAILS o al TTL;
 *  - GET / sirve el formulario; POST /add → { id, data } por el listener; el puesto
 *    responde con respond(id, json) y esa respuesta vuelve en la respuesta HTTP.
 */
public class LanServer extends NanoHTTPD {

    /**
     * These run on whichever thread executes add or shutdown: a NanoHTTPD request thread, a thread
     * started here, or the caller of shutdown.
     */
    public interface Listener {
        void onProvider(String id, JSONObject data);
        void onLocked();
        void onStopped(String reason);
    }

    /**
     * One add request waiting for its answer. The latch is opened by respond or shutdown.
     */
    private static final class Pending {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile String answer;
    }

    static final int MAX_STRIKES = 5;      // PINs malos seguidos antes del bloqueo
    static final int MAX_TOTAL_FAILS = 20; // PINs malos en total antes del cierre
    /**
     * Length of the lock after MAX_STRIKES consecutive bad PINs: 60 s.
     */
    static final long LOCK_MS = 60_000;
    static final int MAX_BODY = 16 * 1024; // tope por POST

    private final String pin;
    private final String html;
    private final Listener listener;
    /**
     * Absolute expiry in epoch milliseconds. It is checked only when a request arrives, so an idle
     * server stays open past it.
     */
    private final long deadline;
    /**
     * Concurrent because request threads, respond and shutdown all use it at the same time.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    /**
     * strikes, totalFails and lockedUntil are read and written only inside synchronized(this).
     */
    private int strikes = 0;
    private int totalFails = 0;
    private long lockedUntil = 0;

    /**
     * Volatile so serve can read it without taking the lock.
     */
    private volatile boolean stopping = false;

    public LanServer(int port, String pin, String html, long ttlMs, Listener listener) {
        super(port);
        this.pin = pin;
        this.html = html;
        this.listener = listener;
        this.deadline = System.currentTimeMillis() + ttlMs;
    }

    /** El puesto devuelve el resultado de un add. */
    public void respond(String id, String json) {
        Pending p = pending.get(id);
        if (p == null) return; // ya expiró, o ya había respondido
        // The answer is stored before countDown, so the thread woken in add reads it. The first
        // countDown opens the latch and later ones do nothing.
        p.answer = json;
        p.latch.countDown();
    }

    public void shutdown(String reason) {
        // The check and the set happen together under the lock, so only the first caller proceeds.
        // Later calls return at once.
        synchronized (this) {
            if (stopping) return;
            stopping = true;
        }
        // Se despiertan los que esperan y salen con error.
        for (Pending p : pending.values()) {
            // Each released waiter sends this JSON with HTTP 200, because add returns any answer
            // with status OK.
            p.answer = "{\"ok\":false,\"error\":\"stopped\"}";
            p.latch.countDown();
        }
        // stop() closes every connection, so the released waiters, and the request whose answer
        // started this shutdown, get up to 2 s to leave add() and a moment more to write it.
        try {
            // Waits at most 200 × 10 ms = 2 s for every add to reach its finally and leave the
            // map.
            for (int i = 0; i < 200 && !pending.isEmpty(); i++) Thread.sleep(10);
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        stop(); // NanoHTTPD.stop
        // onStopped fires once per server, after NanoHTTPD has stopped.
        if (listener != null) listener.onStopped(reason);
    }

    @Override
    public Response serve(IHTTPSession s) {
        if (stopping) return text(Response.Status.SERVICE_UNAVAILABLE, "stopped");
        // Example: with a ttl of 600000 ms, the first request after 10 minutes gets 503 and starts
        // the shutdown, and later ones see stopping. If several expired requests each start a
        // thread, shutdown's guard still runs it only once.
        if (System.currentTimeMillis() > deadline) {
            // El cierre y su onStopped se disparan en otro hilo.
            new Thread(() -> shutdown("timeout")).start();
            return text(Response.Status.SERVICE_UNAVAILABLE, "expired");
        }
        // Checked before routing. An address that cannot be parsed counts as not private and gets
        // 403.
        if (!isPrivate(s.getRemoteIpAddress()))
            return text(Response.Status.FORBIDDEN, "forbidden");
        String uri = s.getUri();
        Method m = s.getMethod();
        // Only these two paths serve the form. Every other method or path gets 404.
        if (m == Method.GET && ("/".equals(uri) || "/index.html".equals(uri)))
            return secure(newFixedLengthResponse(Response.Status.OK,
                "text/html; charset=utf-8", html));
        if (m == Method.POST && "/add".equals(uri)) return add(s);
        return text(Response.Status.NOT_FOUND, "not found");
    }

    private Response add(IHTTPSession s) {
        long now = System.currentTimeMillis();
        synchronized (this) {
            // While locked, the body is not read and no PIN is counted.
            if (now < lockedUntil) return json(Response.Status.TOO_MANY_REQUESTS,
                "{\"ok\":false,\"error\":\"locked\"}");
        }
        String len = s.getHeaders().get("content-length");
        try {
            // A declared length over 16384 is refused before the body is read, and a non-numeric
            // one gets 400. Without the header, the limit is enforced on the parsed text below.
            if (len != null && Integer.parseInt(len.trim()) > MAX_BODY)
                return json(Response.Status.BAD_REQUEST, "{\"ok\":false,\"error\":\"too_large\"}");
        } catch (NumberFormatException e) {
            return json(Response.Status.BAD_REQUEST, "{\"ok\":false,\"error\":\"bad_request\"}");
        }
        JSONObject body;
        try {
            Map<String, String> files = new HashMap<>();
            s.parseBody(files);
            String raw = files.get("postData");
            // When NanoHTTPD leaves no raw body under postData, or the text is longer than
            // MAX_BODY characters, the request is refused.
            if (raw == null || raw.length() > MAX_BODY)
                return json(Response.Status.BAD_REQUEST, "{\"ok\":false,\"error\":\"bad_request\"}");
            // The body must be a JSON object, otherwise JSONException gives 400.
            body = new JSONObject(raw);
        } catch (IOException | ResponseException | JSONException e) {
            return json(Response.Status.BAD_REQUEST, "{\"ok\":false,\"error\":\"bad_request\"}");
        }
        String given = body.optString("pin", "");
        boolean ok = MessageDigest.isEqual(given.getBytes(), pin.getBytes());
        // The counters change under the lock, so concurrent bad PINs are each counted.
        synchronized (this) {
            if (!ok) {
                ++strikes;
                ++totalFails;
                // The total is checked before the strike limit. Example: bad PINs 5, 10 and 15
                // each cause a lock, and the 20th causes a shutdown instead. That shutdown runs on
                // a new thread because it waits for pending requests and stops the server this
                // request runs on.
                if (totalFails >= MAX_TOTAL_FAILS) {
                    new Thread(() -> shutdown("too_many_attempts")).start();
                    return json(Response.Status.FORBIDDEN, "{\"ok\":false,\"error\":\"pin\"}");
                }
                if (strikes >= MAX_STRIKES) {
                    strikes = 0;
                    lockedUntil = System.currentTimeMillis() + LOCK_MS;
                    // onLocked is called while this object's monitor is still held.
                    if (listener != null) listener.onLocked();
                    return json(Response.Status.TOO_MANY_REQUESTS,
                        "{\"ok\":false,\"error\":\"locked\"}");
                }
                return json(Response.Status.FORBIDDEN, "{\"ok\":false,\"error\":\"pin\"}");
            }
            // A correct PIN resets only the consecutive count. totalFails keeps growing.
            strikes = 0;
        }
        body.remove("pin"); // el PIN no se pasa al puesto
        // The random id links the onProvider event to the later respond call.
        String id = UUID.randomUUID().toString();
        Pending p = new Pending();
        // The request is registered before onProvider, so a respond that comes back at once
        // already finds it.
        pending.put(id, p);
        try {
            if (listener != null) listener.onProvider(id, body);
            // Un minuto para que el puesto responda; si no, se contesta timeout.
            boolean answered = p.latch.await(60, TimeUnit.SECONDS);
            // The NanoHTTPD thread stays blocked here. An open latch with no answer is treated as
            // a timeout.
            String answer = (answered && p.answer != null)
                ? p.answer : "{\"ok\":false,\"error\":\"timeout\"}";
            // The answer is passed through unchanged as JSON with status 200, error answers
            // included.
            return json(Response.Status.OK, answer);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return json(Response.Status.INTERNAL_ERROR, "{\"ok\":false,\"error\":\"interrupted\"}");
        } finally {
            // After removal, a late respond is ignored, and shutdown's wait loop sees the map
            // shrink.
            pending.remove(id);
        }
    }

    /** Bucle (127/8), RFC1918 (10/8, 172.16/12, 192.168/16) y enlace local (169.254/16). */
    public static boolean isPrivate(String addr) {
        try {
            // A numeric literal is parsed without a DNS lookup. For IPv6, ::1, fe80::/10 and
            // fec0::/10 also pass.
            InetAddress a = InetAddress.getByName(addr);
            return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress();
        } catch (Exception e) { return false; }
    }

    /** IPv4 de la LAN. Wi-Fi/Ethernet primero. */
    public static List<String> lanAddresses() {
        List<String> lan = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (nis == null) return lan;
            for (NetworkInterface ni : Collections.list(nis)) {
                // Interfaces that are down, and loopback interfaces, are skipped.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // Only IPv4 site-local addresses are listed: 10/8, 172.16/12 and 192.168/16.
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        String n = ni.getName() == null ? "" : ni.getName();
                        // Names such as wlan0 or eth0 go first. Addresses on any other interface
                        // follow in the order found.
                        if (n.startsWith("wlan") || n.startsWith("eth")) lan.add(a.getHostAddress());
                        else rest.add(a.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {}
        lan.addAll(rest);
        return lan;
    }

    /**
     * Added to every response from this class. The CSP allows only inline script and style,
     * same-origin requests and no form submission, and no-store keeps the PIN page out of caches.
     */
    private static Response secure(Response r) {
        r.addHeader("Cache-Control", "no-store");
        r.addHeader("X-Content-Type-Options", "nosniff");
        r.addHeader("Referrer-Policy", "no-referrer");
        r.addHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; "
            + "script-src 'unsafe-inline'; connect-src 'self'; base-uri 'none'; "
            + "form-action 'none'");
        return r;
    }

    private static Response text(Response.IStatus status, String body) {
        return secure(newFixedLengthResponse(status, "text/plain; charset=utf-8", body));
    }

    private static Response json(Response.IStatus status, String body) {
        return secure(newFixedLengthResponse(status, "application/json; charset=utf-8", body));
    }
}
