/*
 * Cordova plugin that turns JS actions into calls on one shared StorageServer, which start creates
 * and register, forget and the image cache actions then use. The server field is read and written
 * under the plugin's monitor, so start, register, forget and onDestroy do not overlap; register
 * also holds that lock through its network checks. Slow actions run on Cordova's thread pool, and
 * failures reach JS as short codes from codeOf. pickFolder leaves a pending callback that
 * onActivityResult completes, and the DLNA actions report success even when nothing is found.
 */
package com.mivilia.storage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin Cordova: puente entre el JS y StorageServer.
 *
 *   start(port)                      → {"port": n}
 *   register(def)                    — registra un backend bajo un token.
 *   forget(token)                    — olvida un token.
 *   pickFolder()                     — selector de carpetas del sistema.
 *   dlnaDiscover / dlnaResolve       — descubrimiento DLNA.
 *   imageCacheSize / imageCacheClear — caché de imágenes del servidor.
 */
public class MiviliaStorage extends CordovaPlugin {

    private static final String TAG = "MiviliaStorage";
    /**
     * Request code that onActivityResult checks to recognise the folder picker's result.
     */
    private static final int PICK_REQUEST = 7412;

    /**
     * Null until start succeeds; guarded by this object's monitor.
     */
    private StorageServer server;
    /**
     * Only one pending picker callback is kept; a second pickFolder replaces it, so only the
     * latest caller is answered.
     */
    private CallbackContext pickCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) {
        switch (action) {
            case "start":
            case "register":
                // Arrancar el socket y leer un fichero no responden al instante.
                cordova.getThreadPool().execute(() -> {
                    try {
                        // Port 18790 is used when JS passes no first argument.
                        if (action.equals("start")) start(args.optInt(0, 18790), cb);
                        else register(args.getJSONObject(0), cb);
                    } catch (Throwable t) {
                        Log.e(TAG, action + " falló", t);
                        // The exception is turned into a short code such as auth, notfound or
                        // unreachable, or its message.
                        cb.error(codeOf(t));
                    }
                });
                return true;
            case "imageCacheSize":
            case "imageCacheClear": {
                // Sin servidor no hay caché: se responde con 0 bytes.
                StorageServer s;
                // The server is read once under the lock; the pool task uses this snapshot even if
                // start replaces the server meanwhile.
                synchronized (this) { s = server; }
                cordova.getThreadPool().execute(() -> {
                    try {
                        ImageCache c = s == null ? null : s.images();
                        if (action.equals("imageCacheClear") && c != null) c.clear();
                        JSONObject out = new JSONObject();
                        // For imageCacheClear the size is read after clearing, so JS gets the
                        // remaining bytes.
                        out.put("bytes", c == null ? 0L : c.size());
                        cb.success(out);
                    } catch (Throwable t) {
                        cb.error(codeOf(t));
                    }
                });
                return true;
            }
            case "forget":
                synchronized (this) {
                    // Runs on the calling thread and always answers success, even when no server
                    // exists yet.
                    if (server != null) server.forget(args.optString(0, ""));
                }
                cb.success();
                return true;
            case "pickFolder":
                pickFolder(cb);
                return true;
            case "dlnaDiscover":
                // M-SEARCH sale a multicast y el sistema lo filtra sin un
                // MulticastLock.
                cordova.getThreadPool().execute(() -> {
                    WifiManager.MulticastLock m = null;
                    try {
                        WifiManager w = (WifiManager) cordova.getContext()
                                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (w != null) {
                            m = w.createMulticastLock("mivilia-dlna");
                            // Not reference counted, so the single release in finally frees it
                            // however many times it was acquired.
                            m.setReferenceCounted(false);
                            m.acquire();
                        }
                    } catch (Throwable t) {
                        // Failing to get the lock is only logged; discovery still runs without it.
                        Log.w(TAG, "multicast: " + t);
                    }
                    try {
                        cb.success(DlnaDiscovery.wrap(DlnaDiscovery.search(3200)));
                    } catch (Throwable t) {
                        // Any failure is answered as a success with an empty wrapped list, so JS
                        // never sees an error from discovery.
                        cb.success(DlnaDiscovery.wrap(new JSONArray()));
                    } finally {
                        if (m != null && m.isHeld()) m.release();
                    }
                });
                return true;
            case "dlnaResolve":
                cordova.getThreadPool().execute(() -> {
                    JSONObject d = DlnaDiscovery.resolve(args.optString(0, ""), 4000);
                    // A null from resolve becomes an empty object, again reported as success.
                    cb.success(d != null ? d : new JSONObject());
                });
                return true;
            default:
                return false;
        }
    }

    /**
     * Si el servidor ya está vivo se reutiliza. Si no, prueba el puerto
     * preferido y los cuatro siguientes y, al final, uno efímero.
     */
    private synchronized void start(int preferred, CallbackContext cb) throws JSONException {
        if (server == null || !server.isAlive()) {
            server = null;
            // With preferred 18790 the tries are 18790 to 18794 and then 0, which asks for any
            // free port.
            int[] tries = { preferred, preferred + 1, preferred + 2, preferred + 3, preferred + 4, 0 };
            for (int port : tries) {
                StorageServer s = new StorageServer(port);
                try {
                    s.start(30000, false);
                    try {
                        // A failing image cache does not stop the server from starting; it then
                        // runs without one.
                        s.setImageCache(new ImageCache(
                            cordova.getActivity().getCacheDir(),
                            System.getProperty("http.agent")));
                    } catch (Throwable t) {
                        Log.w(TAG, "sin caché de imágenes", t);
                    }
                    // The field is set only after a successful start, so a dead or failed server
                    // is never left in place.
                    server = s;
                    break;
                } catch (IOException ex) {
                    Log.w(TAG, "puerto " + port + " no disponible: " + ex.getMessage());
                }
            }
        }
        // Reached when all six attempts threw IOException.
        if (server == null) { cb.error("storage"); return; }
        JSONObject r = new JSONObject();
        // The real listening port is returned, which is the only way JS learns it when port 0 was
        // used.
        r.put("port", server.getListeningPort());
        cb.success(r);
    }

    /** Código de error que recibe el JS. */
    static String codeOf(Throwable t) {
        // Checked in this order and the first match wins; a message of null turns into the string
        // "null" and falls back to "storage", like an empty one.
        if (t instanceof Backend.AuthException) return "auth";
        if (t instanceof FileNotFoundException) return "notfound";
        if (t instanceof Backend.UnreachableException) return "unreachable";
        String m = String.valueOf(t.getMessage());
        return m.isEmpty() || m.equals("null") ? "storage" : m;
    }

    private synchronized void register(JSONObject def, CallbackContext cb) throws JSONException, IOException {
        if (server == null || !server.isAlive()) { cb.error("storage"); return; }
        // A missing token or kind makes getString throw JSONException, which the pool task reports
        // through codeOf.
        String token = def.getString("token"), kind = def.getString("kind");
        // El token es un segmento de la ruta: no puede llevar barras.
        if (token.isEmpty() || token.indexOf('/') >= 0) { cb.error("fields"); return; }
        if (kind.equals("smb")) {
            server.register(token, new SmbBackend(
                def.getString("server"),
                def.getString("share"),
                def.optString("path", ""),
                def.optString("domain", ""),
                def.optString("user", ""),
                def.optString("pass", "")));
        } else if (kind.equals("ftp") || kind.equals("sftp")) {
            String host = def.optString("server", "");
            if (host.isEmpty()) { cb.error("fields"); return; }
            // Default ports are 22 for sftp and 21 for ftp when the definition has none.
            Backend b = kind.equals("sftp")
                ? new SftpBackend(host, def.optInt("port", 22),
                    def.optString("path", ""),
                    def.optString("user", ""), def.optString("pass", ""))
                : new FtpBackend(host, def.optInt("port", 21), def.optBoolean("secure", false),
                    def.optString("path", ""),
                    def.optString("user", ""), def.optString("pass", ""));
            // Comprueba la conexión y la raíz antes de registrar.
            b.stat("");
            // Registration only happens after stat("") returned; an exception from it leaves the
            // token unregistered and reaches JS as auth, notfound or unreachable.
            server.register(token, b);
        } else if (kind.equals("dlna")) {
            String control = def.optString("controlUrl", "");
            if (!control.startsWith("http://") && !control.startsWith("https://")) {
                cb.error("fields"); return;
            }
            DlnaBackend dlna = new DlnaBackend(control);
            // Same rule here: if init throws, nothing is registered.
            dlna.init();
            server.register(token, dlna);
        } else if (kind.equals("dropbox") || kind.equals("onedrive")) {
            // init() devuelve el refresh token vigente, que vuelve al JS.
            String rt = def.optString("refreshToken", "");
            if (rt.isEmpty() || def.optString("clientId", "").isEmpty()) {
                cb.error("fields"); return;
            }
            CloudBackend cloud = new CloudBackend(kind,
                def.getString("clientId"), rt,
                def.optString("path", ""), null);
            // The refresh token returned by init may differ from the one passed in, so it is sent
            // back to JS here and the method returns early to skip the generic success reply.
            String fresh = cloud.init();
            server.register(token, cloud);
            cb.success(new JSONObject().put("ok", true).put("refreshToken", fresh));
            return;
        } else if (kind.equals("growing")) {
            String path = def.optString("path", "");
            long total = def.optLong("total", 0L);
            // A non-positive total is rejected, since GrowingFileBackend announces it as the file
            // size and bounds reads by it.
            if (path.isEmpty() || total <= 0L) { cb.error("fields"); return; }
            server.register(token, new GrowingFileBackend(
                path, total, def.optString("name", "video.mp4")));
        } else if (kind.equals("local")) {
            String uri = def.optString("uri", "");
            if (uri.isEmpty()) { cb.error("fields"); return; }
            server.register(token, new SafBackend(cordova.getContext(), Uri.parse(uri)));
        } else {
            // Unknown kinds register nothing.
            cb.error("fields"); return;
        }
        cb.success(new JSONObject().put("ok", true));
    }

    /** Abre el selector de carpetas; el resultado llega en onActivityResult. */
    private void pickFolder(CallbackContext cb) {
        pickCallback = cb;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            cordova.startActivityForResult(this, intent, PICK_REQUEST);
        } catch (ActivityNotFoundException e) {
            // The pending callback is cleared so a later result is not delivered to this caller.
            pickCallback = null;
            cb.error("unavailable");
        }
    }

    @Override
    public void onActivityResult(int code, int result, Intent data) {
        // Results for other request codes, or with no pending picker, are ignored.
        if (code != PICK_REQUEST || pickCallback == null) return;
        CallbackContext cb = pickCallback;
        // Cleared before replying so the same callback is answered only once.
        pickCallback = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            // A cancelled pick is a success with an empty object, not an error.
            cb.success(new JSONObject());
            return;
        }
        Uri uri = data.getData();
        try {
            // Conserva el permiso de lectura más allá de esta sesión.
            cordova.getContext().getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String name = "";
            // Builds the document URI of the tree's root so its display name can be queried.
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(uri,
                DocumentsContract.getTreeDocumentId(uri));
            try (Cursor c = cordova.getContext().getContentResolver()
                    .query(doc, new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
                // The name stays empty if the query returns no row.
                if (c != null && c.moveToFirst()) name = c.getString(0);
            }
            // A null column value is sent as an empty name.
            cb.success(new JSONObject().put("uri", uri.toString()).put("name", name != null ? name : ""));
        } catch (Exception e) {
            Log.e(TAG, "carpeta no válida", e);
            // Any failure, including being refused the persistable permission, is sent as the
            // exception's message.
            cb.error(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onDestroy() {
        // Under the lock, so a start still running on a pool thread has stored its server.
        synchronized (this) { if (server != null) server.stop(); }
        // Cordova's own teardown runs after the server has been stopped.
        super.onDestroy();
    }
}
