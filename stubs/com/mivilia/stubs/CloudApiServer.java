package com.mivilia.stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A small working replacement of the two cloud APIs that CloudBackend calls, whose hosts are
 * outside this machine: Dropbox (oauth2/token, files/list_folder with continue, get_metadata,
 * download) and OneDrive (Microsoft identity's token endpoint, Graph's drive items, children and
 * content). It serves one local folder to both, on loopback, under the paths of the real APIs, so
 * CloudBackend is pointed at it through the mivilia.cloud.base property. The token exchange checks
 * the client id and the refresh token; OneDrive's refresh token is rotated on each use. Listings
 * come in pages of PAGE entries, so that paging runs.
 */
public class CloudApiServer extends NanoHTTPD {

    static final int PAGE = 2;

    private final File folder;
    private final String clientId;
    private volatile String dropboxRefresh, onedriveRefresh;
    private final Set<String> access = ConcurrentHashMap.newKeySet();

    public CloudApiServer(File folder, String clientId, String dropboxRefresh, String onedriveRefresh) throws IOException {
        super("127.0.0.1", 0);
        this.folder = folder;
        this.clientId = clientId;
        this.dropboxRefresh = dropboxRefresh;
        this.onedriveRefresh = onedriveRefresh;
        start(10000, true);
    }

    public String base() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    private static Response json(Response.IStatus st, Object body) {
        return newFixedLengthResponse(st, "application/json", body.toString());
    }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private File at(String path) {
        File f = new File(folder, path.replaceAll("^/+", ""));
        return path.contains("..") ? new File(folder, "\0") : f;
    }

    /**
     * Entries hold only name, kind, size and modified time; real Dropbox and Graph items also hold
     * ids and paths.
     */
    private JSONObject meta(File f, boolean dropbox) throws Exception {
        JSONObject o = new JSONObject().put("name", f.getName());
        if (dropbox) {
            o.put(".tag", f.isDirectory() ? "folder" : "file");
            if (!f.isDirectory()) o.put("size", f.length()).put("server_modified", iso(f.lastModified()));
        } else {
            o.put("size", f.isDirectory() ? 0 : f.length()).put("lastModifiedDateTime", iso(f.lastModified()));
            o.put(f.isDirectory() ? "folder" : "file", new JSONObject());
        }
        return o;
    }

    /** One page of a folder's entries from index `from`, with Dropbox's or Graph's paging fields. */
    private JSONObject page(String path, int from, boolean dropbox, String next) throws Exception {
        File[] kids = at(path).listFiles();
        java.util.Arrays.sort(kids);
        JSONArray a = new JSONArray();
        for (int i = from; i < Math.min(kids.length, from + PAGE); i++) a.put(meta(kids[i], dropbox));
        boolean more = from + PAGE < kids.length;
        if (dropbox) return new JSONObject().put("entries", a).put("has_more", more).put("cursor", (from + PAGE) + "|" + path);
        JSONObject o = new JSONObject().put("value", a);
        // Graph's real nextLink carries an opaque $skiptoken; here it is a plain skip index that
        // serve reads back.
        return more ? o.put("@odata.nextLink", next + "?skip=" + (from + PAGE)) : o;
    }

    private Response bytes(IHTTPSession s, File f) throws IOException {
        String range = s.getHeaders().get("range");
        // Only the start of a Range header is read, and the body runs to the file's end; the real
        // services honour an end byte too.
        long start = range == null ? 0 : Long.parseLong(range.replaceAll("^bytes=(\\d+)-.*$", "$1"));
        FileInputStream in = new FileInputStream(f);
        in.skip(start);
        Response r = newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
            "application/octet-stream", in, f.length() - start);
        if (range != null) r.addHeader("Content-Range", "bytes " + start + "-" + (f.length() - 1) + "/" + f.length());
        return r;
    }

    @Override public Response serve(IHTTPSession s) {
        try {
            String uri = s.getUri();
            Map<String, String> files = new HashMap<>();
            if (s.getMethod() == Method.POST) s.parseBody(files);
            if (uri.equals("/oauth2/token") || uri.equals("/common/oauth2/v2.0/token")) {
                boolean dropbox = uri.equals("/oauth2/token");
                Map<String, String> p = s.getParms();
                if (!clientId.equals(p.get("client_id")) || !"refresh_token".equals(p.get("grant_type"))
                        || !(dropbox ? dropboxRefresh : onedriveRefresh).equals(p.get("refresh_token")))
                    return json(Response.Status.BAD_REQUEST, new JSONObject().put("error", "invalid_grant"));
                String token = UUID.randomUUID().toString();
                access.add(token);
                // Access tokens are never dropped, so expires_in is only reported and a token
                // stays valid while the server runs.
                JSONObject o = new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 14400);
                if (!dropbox) o.put("refresh_token", onedriveRefresh = UUID.randomUUID().toString());
                return json(Response.Status.OK, o);
            }
            String auth = String.valueOf(s.getHeaders().get("authorization"));
            if (!auth.startsWith("Bearer ") || !access.contains(auth.substring(7)))
                return json(Response.Status.UNAUTHORIZED, new JSONObject().put("error", "invalid_access_token"));
            if (uri.startsWith("/2/files/")) {
                String arg = uri.equals("/2/files/download") ? s.getHeaders().get("dropbox-api-arg") : files.get("postData");
                JSONObject in = new JSONObject(arg == null ? "{}" : arg);
                String path = in.optString("path");
                int from = 0;
                if (uri.equals("/2/files/list_folder/continue")) {
                    String[] c = in.getString("cursor").split("\\|", 2);
                    from = Integer.parseInt(c[0]);
                    path = c[1];
                }
                File f = at(path);
                boolean wantDir = uri.startsWith("/2/files/list_folder");
                if (!f.exists() || (wantDir && !f.isDirectory()) || (uri.endsWith("download") && f.isDirectory()))
                    return json(Response.Status.CONFLICT, new JSONObject().put("error_summary", "path/not_found/"));
                if (wantDir) return json(Response.Status.OK, page(path, from, true, null));
                if (uri.equals("/2/files/get_metadata")) return json(Response.Status.OK, meta(f, true));
                // Dropbox also sends the file's metadata in a Dropbox-API-Result header on
                // download; this server sends only the bytes.
                return bytes(s, f);
            }
            // Graph: /v1.0/me/drive/root, then "", "/children", ":/a/b:", ":/a/b:/children" or ":/a/b:/content".
            String prefix = "/v1.0/me/drive/root";
            if (uri.startsWith(prefix) && s.getMethod() == Method.GET) {
                String rest = uri.substring(prefix.length());
                String path = "", what = rest;
                if (rest.startsWith(":/")) {
                    int end = rest.indexOf(':', 2);
                    path = rest.substring(2, end < 0 ? rest.length() : end);
                    what = end < 0 ? "" : rest.substring(end + 1);
                }
                File f = at(path);
                // Graph's real error body is an object with a code field, not a string.
                if (!f.exists()) return json(Response.Status.NOT_FOUND, new JSONObject().put("error", "itemNotFound"));
                String skip = s.getParms().get("skip");
                if (what.equals("/children") && f.isDirectory())
                    return json(Response.Status.OK, page(path, skip == null ? 0 : Integer.parseInt(skip), false,
                        base() + uri));
                // Graph answers a content request with a redirect to a download URL; this server
                // returns the bytes directly.
                if (what.equals("/content") && f.isFile()) return bytes(s, f);
                if (what.isEmpty()) return json(Response.Status.OK, meta(f, false));
            }
            return json(Response.Status.NOT_FOUND, new JSONObject().put("error", "not_found"));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }
}
