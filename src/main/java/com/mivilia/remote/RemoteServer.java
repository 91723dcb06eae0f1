package com.mivilia.remote;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servidor local del mando a distancia (LAN). Extiende NanoHTTPD directamente.
 *
 *  GET  /                  → página del mando (HTML autocontenido)
 *  GET  /connect/info      → {app,v,id,name} (no necesita token)
 *  POST /connect/pair/request → genera el PIN en pantalla (abre el emparejamiento)
 *  POST /connect/pair      → {code,name} → {ok,token} si el PIN es correcto
 *  GET  /connect/state     → estado JSON que alimenta al app móvil (requiere token)
 *  POST /connect/cmd       → acción remota hecha por el bridge (requiere token)
 *  POST /connect/forget    → revoca el token actual
 *
 * Seguridad:
 *  - PIN de 4 dígitos con caducidad ~2 min y
 *    máx 5 intentos → bloqueo 60 s (y tras 30 fallos en total, el emparejamiento
 *    queda desactivado hasta reiniciar). La comparación con el PIN y el token usan una
 *    comparación en tiempo constante para no filtrar su contenido.
 *  - Token de sesión: 24 bytes aleatorios (hex), guardado a través de un TokenStore
 *    inyectado. Varios móviles (hasta 8), revocables uno a uno.
 *  - Solo acepta peticiones de LAN privada (loopback/10./172.16-31./192.168./
 *    link-local/fe80::): 403 fuera.
 *  - Body ≤ 1 MB; CORS "*"; la web (si la hay) se sirve con CSP estricta.
 *
 * Concurrencia: la petición HTTP se bloquea esperando el bridge. NanoHTTPD lanza un
 * hilo por conexión.
 */
public class RemoteServer extends NanoHTTPD {

    static final int MAX_BODY = 1 << 20;          // 1 MB
    static final int MAX_TOTAL_FAILS = 30;        // fallos de PIN totales → desactiva el emparejamiento
    static final long CODE_MS = 120_000;          // el PIN caduca a los ~2 min
    static final long CODE_KEEP_MS = 30_000;      // margen mínimo para reutilizar el PIN vigente
    static final int MAX_STRIKES = 5;
    static final long LOCK_MS = 60_000;
    static final int MAX_DEVICES = 8;

    /** Token persistente entre reinicios. */
    public interface TokenStore {
        Set<String> load();

        void save(Set<String> tokens);
    }

    public interface Listener {
        /** Se ha pedido emparejar: mostrar el PIN {code} durante ~2 min. */
        void onPairRequest(String code);

        /** Un móvil se ha emparejado. */
        void onPaired(String deviceName);

        /** Llega una acción remota. El bridge debe llamar a respond(commandId, json). */
        void onCommand(String commandId, JSONObject cmd);
    }

    /** Bridge de la grabadora: reenvía /rec/*. */
    public interface RecProxy {
        /**
         * Hace la llamada y devuelve {status, bodyJson}. Se invoca desde el hilo de la
         * petición (NO el principal).
         */
        String[] call(String method, String uri, String body) throws Exception;
    }

    private static final class Pending {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile String answer;
    }

    // identidad que devuelve /connect/info
    private final String id;
    private final String name;
    private final TokenStore store;
    private final Listener listener;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Set<String> tokens = new LinkedHashSet<>();

    private volatile String state = "{}";
    private volatile String html = "";
    private volatile boolean stopping;
    private volatile RecProxy recProxy;

    /** El bridge de la grabadora (null lo quita). */
    public void setRecProxy(RecProxy p) {
        recProxy = p;
    }

    /**
     * Rutas del bridge /rec/*. Mismo trato que cualquier ruta autenticada: solo LAN y
     * token (ya validados por serve()). Whitelist ESTRICTA de URIs: /rec/info y
     * /rec/list por GET; /rec/{hex}/{stop|delete} y /rec/schedule por POST.
     */
    private static final Pattern REC_PATH = Pattern.compile(
            "^/rec/(info|list|schedule|[a-f0-9]+/(stop|delete))$");

    private NanoHTTPD.Response recRoute(IHTTPSession session, Method method, String uri,
                                        JSONObject body) {
        RecProxy p = recProxy;
        // Returning null makes serve() fall through to 404, both when no proxy is set and when the
        // path is not in the whitelist.
        if (p == null || !REC_PATH.matcher(uri).matches()) return null;
        // REC_PATH already restricts the URI, so only info and list are GET routes. Schedule, stop
        // and delete must be POST.
        boolean get = uri.endsWith("/info") || uri.endsWith("/list");
        if (get ? method != Method.GET : method != Method.POST) {
            return json(Response.Status.METHOD_NOT_ALLOWED,
                    "{\"ok\":false,\"error\":\"method\"}");
        }
        try {
            String[] r = p.call(method.name(), uri, body != null ? body.toString() : null);
            // Status codes unknown to NanoHTTPD fall back to 200. A non-numeric r[0] throws and is
            // reported as rec_unavailable.
            return json(Response.Status.lookup(Integer.parseInt(r[0])) != null
                            ? Response.Status.lookup(Integer.parseInt(r[0])) : Response.Status.OK,
                    r[1]);
        } catch (Exception e) {
            return json(Response.Status.INTERNAL_ERROR,
                    "{\"ok\":false,\"error\":\"rec_unavailable\"}");
        }
    }

    public RemoteServer(int port, String id, String name, TokenStore store, Listener listener) {
        super(port);
        this.id = id;
        this.name = name;
        this.store = store;
        this.listener = listener;
        // A null store or a null load() result starts with no paired devices.
        Set<String> saved = store == null ? null : store.load();
        if (saved != null) this.tokens.addAll(saved);
    }

    public void setState(String json) {
        // Null is turned into "{}" so /connect/state always returns a JSON object.
        this.state = json == null ? "{}" : json;
    }

    public void setHtml(String page) {
        this.html = page == null ? "" : page;
    }

    /** El bridge reporta el resultado de un comando remoto → responde la petición en vuelo. */
    public void respond(String commandId, String json) {
        Pending p = pending.get(commandId);
        if (p == null) return;
        // The answer must be set before countDown so the waiting thread reads it after await
        // returns.
        p.answer = json;
        p.latch.countDown();
    }

    public synchronized int pairedCount() {
        return tokens.size();
    }

    /** El PIN vigente (para mostrarlo en el diálogo de emparejar). Emite uno nuevo si no
     *  hay o le quedan menos de CODE_KEEP_MS. VACÍO si el emparejamiento está bloqueado
     *  (no hay nada legítimo que escribir en el móvil). */
    public synchronized String issueCode() {
        long now = System.currentTimeMillis();
        if (now < lockedUntil || totalFails >= MAX_TOTAL_FAILS) return "";
        // With CODE_MS 120 s and CODE_KEEP_MS 30 s, the current PIN is reused only during its
        // first 90 s. After that a fresh one is issued, so the dialog never shows a PIN about to
        // expire.
        if (code != null && now < codeUntil - CODE_KEEP_MS) return code;
        // "%04d" zero-pads the range 0..9999, so 7 becomes "0007" and the PIN is always four
        // digits.
        code = String.format("%04d", random.nextInt(10000));
        codeUntil = now + CODE_MS;
        return code;
    }

    /** Revoca todos los móviles emparejados. */
    public synchronized void forgetAll() {
        tokens.clear();
        persist();
    }

    /** Cierra el servidor desbloqueando las peticiones en espera. */
    public void shutdown() {
        stopping = true;
        // Releasing every waiting latch lets blocked /connect/cmd threads return "stopped" instead
        // of holding their connections until the timeout.
        for (Pending p : pending.values()) {
            p.answer = "{\"ok\":false,\"error\":\"stopped\"}";
            p.latch.countDown();
        }
        // stop() closes every connection, so the released threads get up to 2 s to leave
        // command() and a moment more to write their answer.
        try {
            for (int i = 0; i < 200 && !pending.isEmpty(); i++) Thread.sleep(10);
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        stop();
    }

    // estado del emparejamiento
    private String code;
    private long codeUntil;
    private int strikes;
    private int totalFails;
    private long lockedUntil;

    @Override
    public Response serve(IHTTPSession session) {
        if (stopping) return text(Response.Status.SERVICE_UNAVAILABLE, "stopped");
        // Perímetro duro: solo LAN privada.
        if (!isPrivate(session.getRemoteIpAddress())) {
            return text(Response.Status.FORBIDDEN, "forbidden");
        }
        String uri = session.getUri();
        Method method = session.getMethod();
        // The preflight is answered before the token check because a browser sends it without the
        // Authorization header.
        if (method == Method.OPTIONS) {
            return cors(newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", ""));
        }

        JSONObject body = null;
        if (method == Method.POST) {
            // A missing, oversized or invalid body becomes null here. Each POST handler then
            // decides whether null means 400.
            body = readBody(session);
        }

        // Un handler con error inesperado debe devolver el contrato de error
        // (lo que el móvil ya sabe tratar), no un 500 HTML de NanoHTTPD.
        try {
            // Página del mando: SOLO si hay una web configurada.
            if (method == Method.GET && ("/".equals(uri) || "/index.html".equals(uri))
                    && !html.isEmpty()) {
                return page();
            }

            if (method == Method.GET && "/connect/info".equals(uri)) {
                return info();
            }
            // The pairing endpoints and /connect/info sit before the token check because a device
            // has no token until pairing succeeds.
            if (method == Method.POST && "/connect/pair/request".equals(uri)) {
                return pairRequest();
            }
            if (method == Method.POST && "/connect/pair".equals(uri)) {
                return pair(body);
            }

            // El resto requiere estar emparejado.
            if (!authorized(session)) {
                return json(Response.Status.UNAUTHORIZED, "{\"ok\":false,\"error\":\"auth\"}");
            }

            if (method == Method.GET && "/connect/state".equals(uri)) {
                return json(Response.Status.OK, state);
            }
            if (method == Method.POST && "/connect/cmd".equals(uri)) {
                return command(body);
            }
            if (method == Method.POST && "/connect/forget".equals(uri)) {
                return forget(session);
            }
            // Bridge de la grabadora.
            if (uri.startsWith("/rec/")) {
                Response r = recRoute(session, method, uri, body);
                if (r != null) return r;
            }
        } catch (RuntimeException e) {
            return json(Response.Status.INTERNAL_ERROR, "{\"ok\":false,\"error\":\"internal\"}");
        }
        return text(Response.Status.NOT_FOUND, "not found");
    }

    private Response page() {
        Response r = cors(newFixedLengthResponse(Response.Status.OK,
                "text/html; charset=utf-8", html));
        r.addHeader("Content-Security-Policy",
                "default-src 'none'; img-src * data:; style-src 'unsafe-inline'; "
                        + "script-src 'unsafe-inline'; connect-src 'self'; base-uri 'none'; "
                        + "form-action 'none'");
        r.addHeader("Referrer-Policy", "no-referrer");
        return r;
    }

    private Response info() {
        try {
            JSONObject o = new JSONObject();
            o.put("app", "mivilia");
            o.put("v", 1);
            o.put("id", id);
            o.put("name", name);
            return json(Response.Status.OK, o.toString());
        } catch (JSONException e) {
            return json(Response.Status.INTERNAL_ERROR, "{}");
        }
    }

    /** Abre el emparejamiento: genera el PIN y se lo muestra al dueño. */
    private Response pairRequest() {
        String c;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now < lockedUntil || totalFails >= MAX_TOTAL_FAILS) {
                return json(Response.Status.TOO_MANY_REQUESTS, "{\"ok\":false,\"error\":\"locked\"}");
            }
            c = String.format("%04d", random.nextInt(10000));
            code = c;
            codeUntil = now + CODE_MS;
        }
        // The listener runs outside the monitor, so a slow callback does not hold up other pairing
        // attempts or token checks.
        if (listener != null) listener.onPairRequest(c);
        return json(Response.Status.OK, "{\"ok\":true}");
    }

    private Response pair(JSONObject body) {
        if (body == null) {
            return json(Response.Status.BAD_REQUEST, "{\"ok\":false,\"error\":\"bad_request\"}");
        }
        String given = body.optString("code", "");
        String who = body.optString("name", "Móvil");
        // The device name is capped at 40 characters before it reaches onPaired.
        if (who.length() > 40) who = who.substring(0, 40);

        String token;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now < lockedUntil) {
                return json(Response.Status.TOO_MANY_REQUESTS, "{\"ok\":false,\"error\":\"locked\"}");
            }
            if (totalFails >= MAX_TOTAL_FAILS) {
                return json(Response.Status.FORBIDDEN, "{\"ok\":false,\"error\":\"disabled\"}");
            }
            // An expired or consumed PIN (code null) counts as a strike just like a wrong one. The
            // lock checks above run first, so attempts made while locked never add strikes.
            boolean ok = code != null && now <= codeUntil
                    && MessageDigest.isEqual(given.getBytes(), code.getBytes());
            if (!ok) {
                strikes++;
                totalFails++;
                // Strikes reset after each lock, but totalFails is never reset by this class. For
                // example, six rounds of five misses reach MAX_TOTAL_FAILS 30 and disable pairing
                // for the life of this instance.
                if (strikes >= MAX_STRIKES) {
                    strikes = 0;
                    lockedUntil = now + LOCK_MS;
                    // The PIN is also discarded on lockout, so after the 60 s lock a new one must
                    // be requested.
                    code = null; // invalida el PIN: hay que volver a pedirlo
                    return json(Response.Status.TOO_MANY_REQUESTS, "{\"ok\":false,\"error\":\"locked\"}");
                }
                return json(Response.Status.FORBIDDEN, "{\"ok\":false,\"error\":\"code\"}");
            }
            strikes = 0;
            code = null; // PIN de un solo uso
            // 24 random bytes give a 48-character lowercase hex token.
            byte[] raw = new byte[24];
            random.nextBytes(raw);
            StringBuilder sb = new StringBuilder();
            for (byte b : raw) sb.append(String.format("%02x", b));
            token = sb.toString();
            tokens.add(token);
            // tope de dispositivos: desplaza el más viejo
            while (tokens.size() > MAX_DEVICES) {
                String oldest = tokens.iterator().next();
                tokens.remove(oldest);
            }
            persist();
        }
        if (listener != null) listener.onPaired(who);
        return json(Response.Status.OK, "{\"ok\":true,\"token\":\"" + token + "\"}");
    }

    private Response command(JSONObject body) {
        if (body == null) {
            return json(Response.Status.BAD_REQUEST, "{\"ok\":false,\"error\":\"bad_request\"}");
        }
        String cid = UUID.randomUUID().toString();
        Pending p = new Pending();
        pending.put(cid, p);
        try {
            if (listener != null) listener.onCommand(cid, body);
            // Espera la respuesta del bridge: 70 s para "provider", 40 s para "sync",
            // 10 s para el resto.
            String kind = body.optString("cmd");
            // With no listener, or a bridge that never calls respond, the request blocks here for
            // the full timeout and then answers with the timeout error.
            boolean answered = p.latch.await("provider".equals(kind) ? 70 : "sync".equals(kind) ? 40 : 10,
                    TimeUnit.SECONDS);
            String a = (answered && p.answer != null) ? p.answer : "{\"ok\":false,\"error\":\"timeout\"}";
            // Timeouts and bridge errors still return 200. The outcome is carried in the JSON
            // "ok"/"error" fields.
            return json(Response.Status.OK, a);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return json(Response.Status.INTERNAL_ERROR, "{\"ok\":false,\"error\":\"interrupted\"}");
        } finally {
            // Removing the entry makes a late respond() for this id a no-op.
            pending.remove(cid);
        }
    }

    private Response forget(IHTTPSession session) {
        String token = bearer(session);
        synchronized (this) {
            // authorized() already accepted this token, so removing it revokes only the calling
            // device and leaves the others paired.
            tokens.remove(token);
            persist();
        }
        return json(Response.Status.OK, "{\"ok\":true}");
    }

    /** Lee el body JSON con tope de tamaño. null si vacío/inválido/demasiado grande. */
    private JSONObject readBody(IHTTPSession session) {
        String len = session.getHeaders().get("content-length");
        try {
            // The declared length is checked before parseBody, so a declared oversized body is
            // rejected without being parsed. A non-numeric header ends up as null through
            // NumberFormatException.
            if (len != null && Integer.parseInt(len.trim()) > MAX_BODY) return null;
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            String raw = files.get("postData");
            // This second limit also covers requests that send no Content-Length.
            if (raw == null || raw.length() > MAX_BODY) return null;
            return new JSONObject(raw);
        } catch (IOException | ResponseException | JSONException | NumberFormatException e) {
            return null;
        }
    }

    private static String bearer(IHTTPSession session) {
        String h = session.getHeaders().get("authorization");
        // The "Bearer " prefix is matched case-insensitively, and any surrounding spaces in the
        // token are dropped.
        if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return h.substring(7).trim();
        }
        return "";
    }

    /**
     * Tokens is a plain LinkedHashSet, so every read or write goes through this object's monitor,
     * as in pair, forget and pairedCount.
     */
    private synchronized boolean authorized(IHTTPSession session) {
        String t = bearer(session);
        // An absent or non-Bearer header yields "", which is rejected before any comparison.
        if (t.isEmpty()) return false;
        for (String known : tokens) {
            if (MessageDigest.isEqual(known.getBytes(), t.getBytes())) return true;
        }
        return false;
    }

    private void persist() {
        // The store receives a copy taken under the monitor, so it never sees the live set change
        // while saving.
        if (store != null) store.save(new LinkedHashSet<>(tokens));
    }

    /**
     * ¿La IP remota es de LAN privada? El perímetro duro del servidor: loopback,
     * 10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16 y link-local (169.254 / fe80::).
     */
    public static boolean isPrivate(String remote) {
        try {
            InetAddress a = InetAddress.getByName(remote);
            return a.isLoopbackAddress() || a.isSiteLocalAddress()
                    || a.isLinkLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    private static Response cors(Response r) {
        r.addHeader("Access-Control-Allow-Origin", "*");
        r.addHeader("Access-Control-Allow-Headers", "Authorization, Content-Type");
        r.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        r.addHeader("Access-Control-Max-Age", "600");
        r.addHeader("Cache-Control", "no-store");
        r.addHeader("X-Content-Type-Options", "nosniff");
        return r;
    }

    private static Response text(Response.IStatus status, String body) {
        return cors(newFixedLengthResponse(status, "text/plain; charset=utf-8", body));
    }

    private static Response json(Response.IStatus status, String body) {
        return cors(newFixedLengthResponse(status, "application/json; charset=utf-8", body));
    }
}
