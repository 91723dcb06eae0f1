package com.mivilia.storage;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servidor HTTP local (solo 127.0.0.1) que publica cada backend registrado:
 *
 *   GET|HEAD /{token}/{ruta}  carpeta → JSON {ok, entries}; fichero → bytes con Range.
 *   GET /img?url=…            imagen a través de la ImageCache.
 *
 * Errores como JSON {ok: false, error} con los códigos de codeOf.
 */
public class StorageServer extends NanoHTTPD {

    /** NanoHTTPD's Status has no 502. */
    private static final Response.IStatus BAD_GATEWAY = new Response.IStatus() {
        @Override public String getDescription() { return "502 Bad Gateway"; }
        @Override public int getRequestStatus() { return 502; }
    };
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        String[] t = { "mp4", "video/mp4", "m4v", "video/mp4", "mkv", "video/x-matroska",
            "webm", "video/webm", "avi", "video/x-msvideo", "ts", "video/mp2t", "mov", "video/quicktime",
            "mp3", "audio/mpeg", "m4a", "audio/mp4", "flac", "audio/flac", "ogg", "audio/ogg",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
            "webp", "image/webp", "srt", "application/x-subrip", "vtt", "text/vtt",
            "txt", "text/plain", "json", "application/json" };
        for (int i = 0; i < t.length; i += 2) TYPES.put(t[i], t[i + 1]);
    }

    private final Map<String, Backend> backends = new ConcurrentHashMap<>();
    private volatile ImageCache images;

    public StorageServer(int port) {
        super("127.0.0.1", port);
    }

    public void register(String token, Backend b) { backends.put(token, b); }

    public void forget(String token) { backends.remove(token); }

    public void setImageCache(ImageCache c) { images = c; }

    public ImageCache images() { return images; }

    /** Como en RecHttp: cabeceras CORS en todas las respuestas. */
    private static Response cors(Response r) {
        r.addHeader("Access-Control-Allow-Origin", "*");
        r.addHeader("Access-Control-Allow-Headers", "Authorization, Content-Type, Range");
        r.addHeader("Access-Control-Allow-Methods", "GET, POST, HEAD, OPTIONS");
        r.addHeader("Access-Control-Expose-Headers", "Content-Range, Accept-Ranges, Content-Length");
        r.addHeader("Cache-Control", "no-store");
        return r;
    }

    private static Response json(Response.IStatus status, JSONObject body) {
        return cors(newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString()));
    }

    private static Response fail(Throwable t) {
        String code = t instanceof Backend.NotYetException ? "notyet" : MiviliaStorage.codeOf(t);
        Response.IStatus st = code.equals("notyet") ? Response.Status.SERVICE_UNAVAILABLE
            : code.equals("notfound") ? Response.Status.NOT_FOUND
            : code.equals("auth") ? Response.Status.UNAUTHORIZED
            : code.equals("unreachable") ? BAD_GATEWAY
            : Response.Status.INTERNAL_ERROR;
        JSONObject o = new JSONObject();
        try { o.put("ok", false).put("error", code); } catch (JSONException ignored) { }
        return json(st, o);
    }

    @Override
    public Response serve(IHTTPSession s) {
        if (s.getMethod() == Method.OPTIONS) return cors(newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", ""));
        if (s.getMethod() != Method.GET && s.getMethod() != Method.HEAD)
            return cors(newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", ""));
        // getUri() is already percent-decoded. "/tok/a/b.mkv" gives the token "tok" and the path
        // "a/b.mkv"; "/tok" and "/tok/" give the root.
        String uri = s.getUri().replaceAll("^/+", "");
        try {
            if (uri.equals("img")) {
                ImageCache c = images;
                List<String> u = s.getParameters().get("url");
                if (c == null) throw new java.io.FileNotFoundException("img");
                File f = c.get(u == null || u.isEmpty() ? "" : u.get(0));
                String type = "application/octet-stream";
                try (InputStream in = new java.io.BufferedInputStream(new FileInputStream(f))) {
                    String g = URLConnection.guessContentTypeFromStream(in);
                    if (g != null) type = g;
                }
                return cors(newFixedLengthResponse(Response.Status.OK, type, new FileInputStream(f), f.length()));
            }
            int slash = uri.indexOf('/');
            String token = slash < 0 ? uri : uri.substring(0, slash);
            String path = slash < 0 ? "" : uri.substring(slash + 1).replaceAll("/+$", "");
            Backend b = backends.get(token);
            if (b == null) throw new java.io.FileNotFoundException(token);
            Backend.Entry e = b.stat(path);
            if (e.dir) {
                JSONArray a = new JSONArray();
                for (Backend.Entry x : b.list(path)) {
                    a.put(new JSONObject().put("name", x.name).put("dir", x.dir)
                        .put("size", x.size).put("modified", x.modified));
                }
                return json(Response.Status.OK, new JSONObject().put("ok", true).put("entries", a));
            }
            return file(s, b, path, e.size);
        } catch (Throwable t) {
            return fail(t);
        }
    }

    /** Bytes del fichero con Range: "bytes=a-b", "bytes=a-" o "bytes=-n". */
    private static Response file(IHTTPSession s, Backend b, String path, long size) throws Exception {
        long start = 0, end = size - 1;
        boolean partial = false;
        String range = s.getHeaders().get("range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.find()) {
            partial = true;
            if (!m.group(1).isEmpty()) start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Long.parseLong(m.group(2));
            if (m.group(1).isEmpty() && !m.group(2).isEmpty()) {
                start = Math.max(0, size - Long.parseLong(m.group(2)));
                end = size - 1;
            }
            if (end >= size) end = size - 1;
        }
        if (partial && (size == 0 || start > end || start >= size)) {
            Response r = cors(newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", ""));
            r.addHeader("Content-Range", "bytes */" + size);
            return r;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = TYPES.getOrDefault(ext, "application/octet-stream");
        long len = Math.max(0, end - start + 1);
        // HEAD answers the same headers without opening the backend.
        InputStream in = s.getMethod() == Method.HEAD || len == 0
            ? new ByteArrayInputStream(new byte[0]) : b.open(path, start);
        Response r = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
            type, in, len);
        r.addHeader("Accept-Ranges", "bytes");
        if (partial) r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
        return cors(r);
    }
}
