/*
 * Serves a Dropbox or OneDrive folder as a Backend over their HTTP APIs. init() must run first: it
 * trades the refresh token for an access token that every later call sends as a bearer token. It
 * also returns the refresh token to keep, which may have changed. Paths are joined under the
 * configured root by full(), and for OneDrive turned into Graph item URLs by item(). Requests go
 * through call(), then authed() maps HTTP status codes to Backend's exceptions. list follows
 * pagination to the last page, and open asks for a byte range starting at the offset.
 */
package com.mivilia.storage;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dropbox u OneDrive por su API HTTP. init() cambia el refresh token por un
 * access token; list, stat y open trabajan bajo `path`.
 *
 * La propiedad del sistema mivilia.cloud.base apunta todas las llamadas a una
 * sola URL base (se conservan las rutas de cada API).
 */
public class CloudBackend implements Backend {

    /**
     * Any kind other than "dropbox" selects the OneDrive (Graph) paths.
     */
    private final boolean dropbox;
    private final String clientId, root;
    /** Secreto de la app; null en apps públicas (PKCE), que no lo envían. */
    private final String clientSecret;
    private String refreshToken;
    /**
     * Volatile so requests on other threads see the token init() last stored under the lock.
     */
    private volatile String accessToken;

    public CloudBackend(String kind, String clientId, String refreshToken, String path, String clientSecret) {
        this.dropbox = kind.equals("dropbox");
        this.clientId = clientId;
        this.refreshToken = refreshToken;
        this.clientSecret = clientSecret;
        // Backslashes become slashes and leading and trailing slashes are cut, so "\Videos\" and
        // "/Videos/" both become "Videos"; null means the drive root.
        this.root = path == null ? "" : path.replace("\\", "/").replaceAll("^/+|/+$", "");
    }

    private static String host(String real) {
        String base = System.getProperty("mivilia.cloud.base");
        // Trailing slashes are trimmed so appending paths such as "/oauth2/token" never gives a
        // double slash.
        return base == null || base.isEmpty() ? real : base.replaceAll("/+$", "");
    }

    private static String api() { return host("https://api.dropboxapi.com"); }
    private static String content() { return host("https://content.dropboxapi.com"); }
    private static String graph() { return host("https://graph.microsoft.com"); }

    /** Refresca el access token; devuelve el refresh token vigente (OneDrive puede rotarlo). */
    public synchronized String init() throws IOException {
        String form = "grant_type=refresh_token&refresh_token=" + enc(refreshToken) + "&client_id=" + enc(clientId)
            + (clientSecret == null ? "" : "&client_secret=" + enc(clientSecret));
        String url = dropbox ? api() + "/oauth2/token"
            : host("https://login.microsoftonline.com") + "/common/oauth2/v2.0/token";
        HttpURLConnection c = call("POST", url, "application/x-www-form-urlencoded", form, false);
        try {
            int code = c.getResponseCode();
            // A refused grant is 400 (invalid_grant) or 401.
            if (code == 400 || code == 401) throw new AuthException("token " + code);
            // Other failing statuses reach json(), where reading the body throws an IOException.
            JSONObject o = json(c);
            accessToken = o.getString("access_token");
            // Only a non-empty refresh_token replaces the stored one; otherwise the old one is
            // returned again.
            if (!o.optString("refresh_token", "").isEmpty()) refreshToken = o.getString("refresh_token");
            return refreshToken;
        } catch (org.json.JSONException e) {
            throw new IOException("token", e);
        } finally {
            c.disconnect();
        }
    }

    private static String enc(String s) {
        // UTF-8 is always supported, so the checked exception cannot occur and is rethrown
        // unchecked.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Petición con cabeceras extra en pares nombre, valor. */
    private HttpURLConnection call(String method, String url, String type, String body, boolean auth,
            String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            if (auth) c.setRequestProperty("Authorization", "Bearer " + accessToken);
            // Pairs are read two at a time; an odd last name without a value is ignored.
            for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
            if (body != null) {
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                // Fixed-length streaming sends the body with an exact Content-Length instead of
                // buffering it first.
                c.setFixedLengthStreamingMode(b.length);
                try (OutputStream os = c.getOutputStream()) { os.write(b); }
            }
            // Forces the request to be sent, so connection failures surface here and become
            // UnreachableException. The connection is returned open for the caller to read and
            // disconnect.
            c.getResponseCode();
            return c;
        } catch (UnknownHostException | ConnectException | NoRouteToHostException | SocketTimeoutException e) {
            c.disconnect();
            throw new UnreachableException(String.valueOf(e.getMessage()), e);
        }
    }

    private static JSONObject json(HttpURLConnection c) throws IOException, org.json.JSONException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) b.write(buf, 0, n);
        }
        return new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
    }

    /** Llamada a la API autenticada: 401 → AuthException; 404 o not_found (409) → no existe. */
    private HttpURLConnection authed(String method, String url, String type, String body, String path,
            String... headers) throws IOException {
        HttpURLConnection c = call(method, url, type, body, true, headers);
        int code = c.getResponseCode();
        // 206 is what a ranged download from open() returns.
        if (code == 200 || code == 206) return c;
        c.disconnect();
        if (code == 401) throw new AuthException("http 401");
        // Any 409 counts as a missing path, not only not_found.
        if (code == 404 || code == 409) throw new FileNotFoundException(path);
        throw new IOException("http " + code);
    }

    private JSONObject authedJson(String method, String url, String body, String path) throws IOException {
        HttpURLConnection c = authed(method, url, "application/json", body, path);
        try {
            return json(c);
        } catch (org.json.JSONException e) {
            throw new IOException("json", e);
        } finally {
            // The connection is released once the body is read or parsing fails.
            c.disconnect();
        }
    }

    /* Ruta completa bajo root: Dropbox la quiere con "/" inicial ("" es la raíz). */
    private String full(String path) {
        // With root "Videos", path "/a/b/" gives "/Videos/a/b"; an empty root and an empty path
        // give "", which Dropbox uses for its root.
        String p = path == null ? "" : path.replace("\\", "/").replaceAll("^/+|/+$", "");
        String f = root.isEmpty() ? p : (p.isEmpty() ? root : root + "/" + p);
        return f.isEmpty() ? "" : "/" + f;
    }

    /* Item de Graph: /me/drive/root o /me/drive/root:/a/b: con cada segmento codificado. */
    private String item(String path) {
        String f = full(path);
        if (f.isEmpty()) return graph() + "/v1.0/me/drive/root";
        StringBuilder sb = new StringBuilder(graph() + "/v1.0/me/drive/root:");
        // URLEncoder form-encodes a space as "+", so it is swapped for "%20" as URL paths expect;
        // for example "my file.ts" becomes "my%20file.ts".
        for (String seg : f.substring(1).split("/")) sb.append('/').append(enc(seg).replace("+", "%20"));
        return sb.append(':').toString();
    }

    private static long time(String iso) {
        if (iso == null || iso.isEmpty()) return 0;
        try {
            // Only text up to the seconds is parsed; parse(String) need not use the whole text, so
            // fractions and a trailing "Z" are ignored. UTC is set so the time is read as UTC.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(iso).getTime();
        } catch (Exception e) {
            // An unparseable time counts as unknown (0).
            return 0;
        }
    }

    private Entry entry(JSONObject o) {
        // Dropbox tags folders with .tag "folder"; Graph marks them by having a "folder" facet.
        // Folders always get size 0.
        boolean dir = dropbox ? "folder".equals(o.optString(".tag")) : o.has("folder");
        return new Entry(o.optString("name"), dir, dir ? 0 : o.optLong("size"),
            time(o.optString(dropbox ? "server_modified" : "lastModifiedDateTime")));
    }

    @Override public List<Entry> list(String path) throws IOException {
        List<Entry> out = new ArrayList<>();
        try {
            JSONObject page = dropbox
                ? authedJson("POST", api() + "/2/files/list_folder", new JSONObject().put("path", full(path)).toString(), path)
                : authedJson("GET", item(path) + "/children", null, path);
            while (true) {
                JSONArray a = page.getJSONArray(dropbox ? "entries" : "value");
                for (int i = 0; i < a.length(); i++) out.add(entry(a.getJSONObject(i)));
                // Dropbox continues with the page's cursor while has_more is set; Graph gives the
                // next page as a full URL in @odata.nextLink, which is used as is. Entries from
                // all pages are collected before returning.
                if (dropbox && page.optBoolean("has_more")) {
                    page = authedJson("POST", api() + "/2/files/list_folder/continue",
                        new JSONObject().put("cursor", page.getString("cursor")).toString(), path);
                } else if (!dropbox && page.has("@odata.nextLink")) {
                    page = authedJson("GET", page.getString("@odata.nextLink"), null, path);
                } else {
                    return out;
                }
            }
        } catch (org.json.JSONException e) {
            throw new IOException("json", e);
        }
    }

    @Override public Entry stat(String path) throws IOException {
        // Dropbox has no metadata for its root.
        if (dropbox && full(path).isEmpty()) return new Entry("", true, 0, 0);
        try {
            return entry(dropbox
                ? authedJson("POST", api() + "/2/files/get_metadata", new JSONObject().put("path", full(path)).toString(), path)
                : authedJson("GET", item(path), null, path));
        } catch (org.json.JSONException e) {
            throw new IOException("json", e);
        }
    }

    @Override public InputStream open(String path, long offset) throws IOException {
        // Requests from offset to the end, for example offset 1000 gives "bytes=1000-"; offset 0
        // asks for the whole file.
        String range = "bytes=" + offset + "-";
        // The stream is returned with its connection still open; closing the stream is left to the
        // caller.
        if (!dropbox) return authed("GET", item(path) + "/content", null, null, path, "Range", range).getInputStream();
        try {
            String arg = new JSONObject().put("path", full(path)).toString();
            // Dropbox's download endpoint takes its path as JSON in the Dropbox-API-Arg header and
            // has no body.
            return authed("POST", content() + "/2/files/download", null, null, path,
                "Range", range, "Dropbox-API-Arg", arg).getInputStream();
        } catch (org.json.JSONException e) {
            throw new IOException("json", e);
        }
    }
}
