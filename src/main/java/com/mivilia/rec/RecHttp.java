/*
 * Runs a NanoHTTPD server on the loopback address that exposes recordings under /rec, a download
 * store under /dl and radio time-shift under /ts. serve picks the handler from the URI prefix, and
 * each handler answers preflight first, then parses the body, then checks the token, then matches
 * sub-path and method. Each handler wraps its responses with cors, and errors come back as JSON of
 * the form {ok:false, error:code}. Byte-range parsing is repeated for segments, downloaded files
 * and recordings, and each turns a Range header into a start and an end clamped to the file size.
 */
package com.mivilia.rec;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token-gated HTTP server (loopback-bound) for recordings, downloads and time-shift. Gated actions
 * need the bearer token (Authorization: Bearer <t>); the HTML5 <video> element can't send custom
 * headers, so the token is also accepted as ?token=<t>.
 */
public class RecHttp extends NanoHTTPD {
    /**
     * The three collaborators are fixed at construction. downloads and timeshift are null when a
     * shorter constructor is used, and serve routes to them only when they are non-null.
     */
    private final RecManager manager;
    private final DlStore downloads;
    private final TimeshiftManager timeshift;
    private final String token;

    public RecHttp(RecManager manager, String token) { this(manager, null, null, token); }

    public RecHttp(RecManager manager, DlStore downloads, String token) {
        this(manager, downloads, null, token);
    }

    public RecHttp(RecManager manager, DlStore downloads, TimeshiftManager timeshift, String token) {
        super("127.0.0.1", 0);
        this.manager = manager;
        this.downloads = downloads;
        this.timeshift = timeshift;
        this.token = token;
    }

    /**
     * Adds the same CORS and no-store headers to every response. Expose-Headers lets browser
     * scripts read Content-Range and Content-Length on range replies.
     */
    private Response cors(Response r) {
        r.addHeader("Access-Control-Allow-Origin", "*");
        r.addHeader("Access-Control-Allow-Headers", "Authorization, Content-Type, Range");
        r.addHeader("Access-Control-Allow-Methods", "GET, POST, HEAD, OPTIONS");
        r.addHeader("Access-Control-Expose-Headers", "Content-Range, Accept-Ranges, Content-Length");
        r.addHeader("Cache-Control", "no-store");
        return r;
    }

    private Response json(Response.IStatus status, JSONObject body) {
        return cors(newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString()));
    }

    /**
     * Builds the shared error body, for example fail(NOT_FOUND, "not_found") gives
     * {"ok":false,"error":"not_found"}.
     */
    private Response fail(Response.IStatus status, String code) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false); o.put("error", code); } catch (JSONException ignored) {}
        return json(status, o);
    }

    /**
     * NanoHTTPD lower-cases header names, hence the "authorization" key. The header must equal
     * "Bearer " plus the token exactly, including case. Otherwise only the first ?token value is
     * compared.
     */
    private boolean authorized(IHTTPSession s) {
        String a = s.getHeaders().get("authorization");
        if (a != null && a.equals("Bearer " + token)) return true;
        java.util.List<String> q = s.getParameters().get("token");
        return q != null && !q.isEmpty() && token.equals(q.get(0));
    }

    // /rec route prefix and per-recording action paths
    private static final String PREFIX = "/rec";
    /**
     * Accepts only lowercase hex ids followed by one of three actions, so "/3fa9/stream" yields id
     * "3fa9" and action "stream". An uppercase id or an unknown action falls through to not_found.
     */
    private static final java.util.regex.Pattern ID_ACTION =
            java.util.regex.Pattern.compile("^/([a-f0-9]+)/(stop|delete|stream)$");

    @Override
    public Response serve(IHTTPSession s) {
        String uri = s.getUri();
        // The test requires "/dl" exactly or "/dl/" as a prefix, so a path such as "/dlx" is not
        // routed here. If downloads is null, "/dl" paths then fail the /rec test and get a plain
        // 404.
        if (downloads != null && (uri.equals("/dl") || uri.startsWith("/dl/"))) {
            return downloads(s, uri);
        }
        if (timeshift != null && uri.startsWith("/ts/")) {
            return timeshift(s, uri);
        }
        if (!(uri.equals(PREFIX) || uri.startsWith(PREFIX + "/"))) {
            return cors(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", ""));
        }
        Map<String, String> files = new HashMap<String, String>();
        // The body is parsed before the OPTIONS and token checks. As a result, an unreadable POST
        // body gets 400 even from an unauthorized caller.
        if (s.getMethod() == Method.POST) {
            try { s.parseBody(files); }
            catch (IOException | ResponseException e) { return fail(Response.Status.BAD_REQUEST, "bad_request"); }
        }
        // Preflight requests carry no Authorization header, so they are answered before the token
        // check.
        if (s.getMethod() == Method.OPTIONS) return cors(newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", ""));
        if (!authorized(s)) return fail(Response.Status.UNAUTHORIZED, "unauthorized");

        // Strips the prefix, so "/rec" becomes "/" and "/rec/list" becomes "/list". A path like
        // "/rec/" stays "/" and matches no route.
        String sub = (uri.length() > PREFIX.length()) ? uri.substring(PREFIX.length()) : "/";
        try {
            if (s.getMethod() == Method.GET && sub.equals("/info")) {
                JSONObject o = new JSONObject();
                o.put("ok", true);
                o.put("enabled", true);
                o.put("ffmpeg", JSONObject.NULL);
                o.put("limits", manager.limits());
                o.put("usage", manager.usage());
                o.put("storage", manager.storageInfo());
                return json(Response.Status.OK, o);
            }
            if (s.getMethod() == Method.POST && sub.equals("/storage")) {
                JSONObject in;
                try {
                    // NanoHTTPD stores a non-form POST body under the "postData" key. A missing or
                    // empty body is treated as "{}", so optString falls back to "internal".
                    String b = files.get("postData");
                    in = new JSONObject((b == null || b.isEmpty()) ? "{}" : b);
                } catch (JSONException e) { return fail(Response.Status.BAD_REQUEST, "bad_request"); }
                try {
                    JSONObject o = new JSONObject();
                    o.put("ok", true);
                    o.put("storage", manager.setTarget(in.optString("key", "internal")));
                    return json(Response.Status.OK, o);
                } catch (RecManager.RecError e) {
                    return fail(Response.Status.BAD_REQUEST, e.code);
                }
            }
            if (s.getMethod() == Method.GET && sub.equals("/list")) {
                JSONObject o = new JSONObject();
                o.put("recordings", manager.list());
                o.put("usage", manager.usage());
                o.put("limits", manager.limits());
                return json(Response.Status.OK, o);
            }
            if (s.getMethod() == Method.POST && sub.equals("/schedule")) {
                JSONObject body;
                try {
                    String b = files.get("postData");
                    body = new JSONObject((b == null || b.isEmpty()) ? "{}" : b);
                } catch (JSONException e) { return fail(Response.Status.BAD_REQUEST, "bad_request"); }
                try {
                    // Validation belongs to manager.schedule. Its RecError code is passed through
                    // unchanged as the 400 error value.
                    JSONObject rec = manager.schedule(body);
                    JSONObject o = new JSONObject();
                    o.put("recording", rec);
                    o.put("usage", manager.usage());
                    return json(Response.Status.OK, o);
                } catch (RecManager.RecError e) {
                    return fail(Response.Status.BAD_REQUEST, e.code);
                }
            }
            // The action regex runs only after the fixed routes miss. A known action with the
            // wrong method, such as GET on stop, also ends at not_found.
            java.util.regex.Matcher m = ID_ACTION.matcher(sub);
            if (m.matches()) {
                String id = m.group(1), action = m.group(2);
                if (action.equals("stop") && s.getMethod() == Method.POST) {
                    JSONObject rec = manager.finishNow(id);
                    if (rec == null) return fail(Response.Status.NOT_FOUND, "not_found");
                    JSONObject o = new JSONObject();
                    o.put("recording", rec);
                    o.put("usage", manager.usage());
                    return json(Response.Status.OK, o);
                }
                if (action.equals("delete") && s.getMethod() == Method.POST) {
                    JSONObject o = new JSONObject();
                    // The boolean from remove becomes "ok", so a failed delete still returns HTTP
                    // 200 with ok:false.
                    o.put("ok", manager.remove(id));
                    o.put("usage", manager.usage());
                    return json(Response.Status.OK, o);
                }
                if (action.equals("stream") && (s.getMethod() == Method.GET || s.getMethod() == Method.HEAD)) {
                    return stream(s, id);   // Range-capable raw .ts
                }
            }
            return fail(Response.Status.NOT_FOUND, "not_found");
        } catch (Exception e) {
            return fail(Response.Status.INTERNAL_ERROR, "server");
        }
    }

    /**
     * Returns the first value of a query parameter, or "" when it is absent. Callers test for ""
     * instead of null.
     */
    private static String param(IHTTPSession s, String name) {
        java.util.List<String> v = s.getParameters().get(name);
        return (v == null || v.isEmpty()) ? "" : v.get(0);
    }

    /** /dl/* — downloads store; every route needs the bearer token. */
    private Response downloads(IHTTPSession s, String uri) {
        if (s.getMethod() == Method.OPTIONS) return cors(newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", ""));
        Map<String, String> files = new HashMap<String, String>();
        byte[] rawBody = null;
        int rawLen = 0;
        try {
            if (s.getMethod() == Method.POST) {
                // An authorized append reads its body as raw bytes instead of going through
                // parseBody. An unauthorized append takes the parseBody branch and is rejected at
                // the token check below.
                if (uri.equals("/dl/append") && authorized(s)) {
                    // raw octets, length verified by the fill loop
                    int len = Integer.parseInt(String.valueOf(s.getHeaders().get("content-length")).trim());
                    // 16777216 is 2^24 bytes, or 16 MiB, and is the largest chunk accepted per
                    // append.
                    if (len < 0 || len > 16777216) return fail(Response.Status.BAD_REQUEST, "too_big");
                    rawBody = new byte[len];
                    InputStream in = s.getInputStream();
                    int read = 0;
                    // A single read may return fewer bytes than requested, so the loop keeps
                    // filling until len bytes arrive or the stream ends. An early end of stream is
                    // reported as short_body.
                    while (read < len) {
                        int n = in.read(rawBody, read, len - read);
                        if (n < 0) break;
                        read += n;
                    }
                    rawLen = read;
                    if (rawLen != len) return fail(Response.Status.BAD_REQUEST, "short_body");
                } else {
                    s.parseBody(files);
                }
            }
        } catch (Exception e) { return fail(Response.Status.BAD_REQUEST, "bad_request"); }
        // Authorization here repeats the test at the append branch above, so any append that gets
        // past this point has its raw bytes already read.
        if (!authorized(s)) return fail(Response.Status.UNAUTHORIZED, "unauthorized");
        try {
            // "/dl" itself gives an empty sub that matches no route. "/dl/size" gives "/size".
            String sub = uri.substring("/dl".length());
            String name = param(s, "name");
            if (s.getMethod() == Method.GET && sub.equals("/info")) {
                JSONObject o = new JSONObject();
                o.put("ok", true);
                o.put("storage", downloads.info());
                return json(Response.Status.OK, o);
            }
            if (s.getMethod() == Method.POST && sub.equals("/storage")) {
                String b = files.get("postData");
                JSONObject in = new JSONObject((b == null || b.isEmpty()) ? "{}" : b);
                try {
                    return json(Response.Status.OK, new JSONObject().put("ok", true)
                            .put("storage", downloads.setTarget(in.optString("key", "internal"))));
                } catch (RecManager.RecError e) { return fail(Response.Status.BAD_REQUEST, e.code); }
            }
            if (s.getMethod() == Method.GET && sub.equals("/find")) {
                // A missing match is reported as a JSON null in "file", not as a 404.
                JSONObject o = downloads.find(param(s, "prefix"));
                return json(Response.Status.OK, new JSONObject().put("ok", true)
                        .put("file", o == null ? JSONObject.NULL : o));
            }
            if (s.getMethod() == Method.GET && sub.equals("/size")) {
                return json(Response.Status.OK, new JSONObject().put("ok", true)
                        .put("size", downloads.size(name)));
            }
            if (s.getMethod() == Method.GET && sub.equals("/path")) {
                String p = downloads.path(name);
                return json(Response.Status.OK, new JSONObject().put("ok", true)
                        .put("path", p == null ? JSONObject.NULL : p));
            }
            if (s.getMethod() == Method.POST && sub.equals("/append")) {
                // A missing offset counts as 0. A non-numeric offset throws and falls into the 500
                // handler.
                long offset = Long.parseLong(param(s, "offset").isEmpty() ? "0" : param(s, "offset"));
                try {
                    return json(Response.Status.OK, new JSONObject().put("ok", true)
                            .put("size", downloads.append(name, offset, rawBody, rawLen)));
                } catch (RecManager.RecError e) {
                    // The store reports an offset mismatch as "offset:<size>", and this becomes
                    // 409 with the current size so the client can resume there. For example,
                    // "offset:1048576" is cut after the 7 characters of "offset:" to give size
                    // 1048576.
                    if (e.code.startsWith("offset:")) {
                        return json(Response.Status.CONFLICT, new JSONObject().put("ok", false)
                                .put("error", "offset").put("size", Long.parseLong(e.code.substring(7))));
                    }
                    return fail(Response.Status.BAD_REQUEST, e.code);
                }
            }
            if (s.getMethod() == Method.POST && sub.equals("/remove")) {
                return json(Response.Status.OK, new JSONObject().put("ok", downloads.remove(name)));
            }
            if ((s.getMethod() == Method.GET || s.getMethod() == Method.HEAD) && sub.equals("/file")) {
                return downloadFile(s, name);
            }
            return fail(Response.Status.NOT_FOUND, "not_found");
        } catch (Exception e) {
            return fail(Response.Status.INTERNAL_ERROR, "server");
        }
    }

    /** /ts/* - radio time-shift. start/stop need the bearer token; playlist and segment reads
     *  are served without it. */
    private Response timeshift(IHTTPSession s, String uri) {
        if (s.getMethod() == Method.OPTIONS) return cors(newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", ""));
        Map<String, String> files = new HashMap<String, String>();
        try { if (s.getMethod() == Method.POST) s.parseBody(files); }
        catch (Exception e) { return fail(Response.Status.BAD_REQUEST, "bad_request"); }
        try {
            // Splitting after "/ts/" maps "/ts/abc/index.m3u8" to ["abc","index.m3u8"] and
            // "/ts/start" to ["start"]. Java's split drops trailing empties, so "/ts/abc/" becomes
            // ["abc"] and reaches no route.
            String[] p = uri.substring("/ts/".length()).split("/");
            if (p.length == 1 && p[0].equals("start") && s.getMethod() == Method.POST) {
                if (!authorized(s)) return fail(Response.Status.UNAUTHORIZED, "unauthorized");
                String b = files.get("postData");
                JSONObject in = new JSONObject((b == null || b.isEmpty()) ? "{}" : b);
                try {
                    // A missing url becomes "" and a missing windowSec becomes 0. Checking these
                    // is left to timeshift.start, whose RecError code becomes the 400 error.
                    TimeshiftManager.Session ts = timeshift.start(in.optString("url", ""),
                            in.optLong("windowSec", 0));
                    // The reply gives the session id and the playlist path. A player fetches that
                    // path without a token, because reads are ungated.
                    return json(Response.Status.OK, new JSONObject().put("ok", true)
                            .put("id", ts.id).put("path", "/ts/" + ts.id + "/index.m3u8"));
                } catch (RecManager.RecError e) { return fail(Response.Status.BAD_REQUEST, e.code); }
            }
            if (p.length == 2 && p[1].equals("stop") && s.getMethod() == Method.POST) {
                if (!authorized(s)) return fail(Response.Status.UNAUTHORIZED, "unauthorized");
                return json(Response.Status.OK, new JSONObject().put("ok", timeshift.stop(p[0])));
            }
            // Any other two-part GET or HEAD is a read. The session must exist, and its second
            // part must be the playlist name or a numbered segment.
            if (p.length == 2 && (s.getMethod() == Method.GET || s.getMethod() == Method.HEAD)) {
                TimeshiftManager.Session ts = timeshift.get(p[0]);
                if (ts == null) return fail(Response.Status.NOT_FOUND, "not_found");
                if (p[1].equals("index.m3u8")) {
                    Response r = newFixedLengthResponse(Response.Status.OK,
                            "application/vnd.apple.mpegurl", ts.playlist);
                    r.addHeader("Cache-Control", "no-store");
                    return cors(r);
                }
                // Segment names are digits followed by ".ts", so "42.ts" asks segmentFile for
                // segment 42. Any other name, or an index segmentFile rejects, returns not_found.
                java.util.regex.Matcher m =
                        java.util.regex.Pattern.compile("^(\\d+)\\.ts$").matcher(p[1]);
                java.io.File f = m.matches()
                        ? timeshift.segmentFile(ts, Integer.parseInt(m.group(1)))
                        : null;
                if (f == null) return fail(Response.Status.NOT_FOUND, "not_found");
                // Without a Range header the whole file goes out, so start is 0 and end is len-1.
                long len = f.length(), start = 0, end = len - 1;
                String range = s.getHeaders().get("range");
                boolean part = false;
                // Only the first bytes=a-b range is read. With len 1000, "bytes=500-" gives
                // 500..999, "bytes=-200" gives the last 200 bytes (800..999), and "bytes=0-5000"
                // is clamped to 0..999. "bytes=-" leaves start 0 and end 999, so the whole file
                // goes out with status 206.
                if (range != null) {
                    java.util.regex.Matcher rm = java.util.regex.Pattern
                            .compile("bytes=(\\d*)-(\\d*)").matcher(range);
                    if (rm.find()) {
                        part = true;
                        if (!rm.group(1).isEmpty()) start = Long.parseLong(rm.group(1));
                        if (!rm.group(2).isEmpty()) end = Long.parseLong(rm.group(2));
                        if (rm.group(1).isEmpty() && !rm.group(2).isEmpty()) {
                            start = Math.max(0, len - Long.parseLong(rm.group(2)));
                            end = len - 1;
                        }
                        if (end >= len) end = len - 1;
                    }
                }
                if (len == 0 || start > end || start >= len) {
                    Response r = cors(newFixedLengthResponse(
                            Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", ""));
                    r.addHeader("Content-Range", "bytes */" + len);
                    return r;
                }
                java.io.FileInputStream fis = new java.io.FileInputStream(f);
                // skip may move fewer bytes than asked, so it is repeated until start bytes are
                // passed or skip returns nothing.
                for (long skipped = 0; skipped < start; ) {
                    long n = fis.skip(start - skipped);
                    if (n <= 0) break;
                    skipped += n;
                }
                // The body length is the inclusive range size, for example 800..999 gives 200
                // bytes. Status is 206 only when a Range header was parsed.
                Response r = newFixedLengthResponse(part ? Response.Status.PARTIAL_CONTENT
                        : Response.Status.OK, "video/mp2t", fis, end - start + 1);
                r.addHeader("Accept-Ranges", "bytes");
                r.addHeader("Cache-Control", "no-store");
                if (part) r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + len);
                return cors(r);
            }
            return fail(Response.Status.NOT_FOUND, "not_found");
        } catch (Exception e) { return fail(Response.Status.INTERNAL_ERROR, "server"); }
    }

    /**
     * Serves a stored download with the same range rules as time-shift segments. A negative size
     * from the store means the file does not exist.
     */
    private Response downloadFile(IHTTPSession s, String name) throws IOException {
        long size = downloads.size(name);
        if (size < 0) return fail(Response.Status.NOT_FOUND, "not_found");
        long start = 0, end = size - 1;
        String range = s.getHeaders().get("range");
        boolean partial = false;
        if (range != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
            if (m.find()) {
                partial = true;
                if (!m.group(1).isEmpty()) start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Long.parseLong(m.group(2));
                if (m.group(1).isEmpty() && !m.group(2).isEmpty()) {
                    start = Math.max(0, size - Long.parseLong(m.group(2)));
                    end = size - 1;
                }
                if (end >= size) end = size - 1;
            }
        }
        if (size == 0 || start > end || start >= size) {
            Response denied = cors(newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", ""));
            denied.addHeader("Content-Range", "bytes */" + size);
            return denied;
        }
        // The MIME type comes only from the lower-cased extension, so "clip.MKV" is sent as
        // video/x-matroska. Any other extension falls back to video/mp4.
        String mime = name.toLowerCase().endsWith(".mkv") ? "video/x-matroska"
                : name.toLowerCase().endsWith(".ts") ? "video/mp2t"
                : name.toLowerCase().endsWith(".webm") ? "video/webm" : "video/mp4";
        Response r = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                mime, downloads.openRead(name, start), end - start + 1);
        r.addHeader("Accept-Ranges", "bytes");
        if (partial) r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
        return cors(r);
    }

    /** On-demand Range streaming of a recording. */
    private Response stream(IHTTPSession s, String id) throws IOException {
        // A negative size from the manager means the id is unknown. The range checks that follow
        // match downloadFile, but the content type is always MPEG-TS.
        long size = manager.size(id);
        if (size < 0) return fail(Response.Status.NOT_FOUND, "not_found");
        long start = 0, end = size - 1;
        String range = s.getHeaders().get("range");
        boolean partial = false;
        if (range != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
            if (m.find()) {
                partial = true;
                if (!m.group(1).isEmpty()) start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Long.parseLong(m.group(2));
                if (m.group(1).isEmpty() && !m.group(2).isEmpty()) {   // suffix range: last N bytes
                    start = Math.max(0, size - Long.parseLong(m.group(2)));
                    end = size - 1;
                }
                if (end >= size) end = size - 1;     // clamp to the last byte
            }
        }
        if (size == 0 || start > end || start >= size) {   // unsatisfiable, including an empty file
            Response denied = cors(newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", ""));
            denied.addHeader("Content-Range", "bytes */" + size);
            return denied;
        }
        // The stream starts at the first requested byte, and len caps how much NanoHTTPD sends.
        // For example, size 1000 with "bytes=100-199" sends 100 bytes with Content-Range "bytes
        // 100-199/1000".
        InputStream in = manager.openRead(id, start);
        long len = end - start + 1;
        Response r = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, "video/mp2t", in, len);
        r.addHeader("Accept-Ranges", "bytes");
        if (partial) r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
        return cors(r);
    }
}
