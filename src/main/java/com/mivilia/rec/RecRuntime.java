/*
 * Creates one process-wide holder of the recording manager, the download store, the timeshift
 * manager and a random access token, and connects Android storage and service start to the
 * platform-free manager through lambdas. Removable volumes come from the external files dirs and
 * StorageManager, while user-picked SAF folders are kept in folders.json and turned into volumes
 * on each lookup, so every call sees current media. The HTTP server gets the same token and
 * stores; it is created lazily and recreated if it is no longer alive.
 */
package com.mivilia.rec;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Singleton de grabaciones del proceso: dueño del RecManager, las
 * descargas, el timeshift, el token de acceso y el servidor HTTP local
 * (RecHttp), que se arranca en el primer startHttp(). */
public class RecRuntime {

    private static final String TAG = "MiviliaRec";

    /**
     * Guarded by the class lock taken in get().
     */
    private static RecRuntime instance;

    public final RecManager manager;
    public final DlStore downloads;
    public final TimeshiftManager timeshift;
    /**
     * 48 hex characters from 24 random bytes, handed to the HTTP server.
     */
    public final String token;
    private final Context app;
    private RecHttp http;

    private RecRuntime(Context ctx) {
        // Application context, so the singleton does not hold on to the caller's context.
        this.app = ctx.getApplicationContext();
        byte[] b = new byte[24];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        this.token = sb.toString();
        File dir = new File(app.getFilesDir(), "recordings");
        // Recordings use the Mivilia Grabaciones subfolder, and usbVolumes adds the SAF folders
        // for that name.
        this.manager = new RecManager(dir, "Mivilia Local", this::ensureService,
                () -> usbVolumes("Mivilia Grabaciones"));
        /* Descargas locales: interno propio + USB + carpetas SAF. */
        File ext = app.getExternalFilesDir(null);
        // Falls back to the internal files dir when the external files dir is null.
        File dlInternal = new File(ext != null ? ext : app.getFilesDir(), "offline");
        this.timeshift = new TimeshiftManager(new File(app.getCacheDir(), "timeshift"),
                "Mivilia Local");
        /* El buffer de timeshift se vacía al arrancar. */
        timeshift.purge();
        // Downloads have their own internal root, USB subfolder and SAF folders, with their
        // selected target kept in dl-target.json inside the recordings directory.
        this.downloads = new DlStore(
                new RecManager.Volume(RecManager.INTERNAL, "internal", "", dlInternal),
                () -> {
                    List<RecManager.Volume> l = usbVolumes("Mivilia Descargas");
                    try { l.addAll(folderVolumes()); } catch (Throwable t) {
                        Log.w(TAG, "carpetas: " + t);
                    }
                    return l;
                },
                new File(dir, "dl-target.json"));
    }

    public static synchronized RecRuntime get(Context ctx) {
        // Created on the first call; later calls ignore ctx.
        if (instance == null) instance = new RecRuntime(ctx);
        return instance;
    }

    /* Volúmenes extraíbles, montados y escribibles, con la subcarpeta
     * `sub`; para grabaciones se añaden también las carpetas SAF. */
    private List<RecManager.Volume> usbVolumes(String sub) {
        List<RecManager.Volume> out = new ArrayList<>();
        try {
            File[] dirs = app.getExternalFilesDirs(null);
            if (dirs == null) return out;
            StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
            for (File d : dirs) {
                // Skips null entries and non-removable storage.
                if (d == null || !Environment.isExternalStorageRemovable(d)) continue;
                if (!Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState(d))) continue;
                File rec = new File(d, sub);
                // Creates the subfolder if needed; volumes where it cannot be created or written
                // are left out.
                if (!rec.isDirectory() && !rec.mkdirs()) continue;
                if (!rec.canWrite()) continue;
                String label = "USB";
                try {
                    StorageVolume sv = sm == null ? null : sm.getStorageVolume(d);
                    if (sv != null) {
                        String desc = sv.getDescription(app);
                        if (desc != null && !desc.isEmpty()) label = desc;
                    }
                } catch (Throwable ignored) { }
                // Key comes from the hash of the mount path, so the same path gives the same key
                // on every call and a saved target keeps matching while the drive stays mounted
                // there.
                out.add(new RecManager.Volume("vol-" + Integer.toHexString(d.getAbsolutePath().hashCode()),
                        "usb", label, rec));
            }
        } catch (Throwable t) {
            Log.w(TAG, "volúmenes: " + t);
        }
        // Folders are added here only for recordings; the download provider appends them itself.
        if (sub.equals("Mivilia Grabaciones")) {
            try { out.addAll(folderVolumes()); } catch (Throwable t) { Log.w(TAG, "carpetas: " + t); }
        }
        return out;
    }

    /* ---- carpetas SAF persistidas (folders.json) ---- */

    private File foldersFile() { return new File(app.getFilesDir(), "recordings/folders.json"); }

    private JSONArray readFolders() {
        try (FileInputStream in = new FileInputStream(foldersFile())) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int k;
            while ((k = in.read(b)) >= 0) bo.write(b, 0, k);
            // Any read or parse failure, a missing file included, gives an empty list.
            return new JSONArray(new String(bo.toByteArray(), "UTF-8"));
        } catch (Exception e) { return new JSONArray(); }
    }

    private void writeFolders(JSONArray a) {
        try (FileOutputStream os = new FileOutputStream(foldersFile())) {
            os.write(a.toString().getBytes("UTF-8"));
        } catch (Exception e) { Log.w(TAG, "carpetas: " + e); }
    }

    /* Guarda la carpeta (sin duplicados) y devuelve su clave. */
    public synchronized String addFolder(String uri, String name) {
        // Key comes from the URI hash, so adding the same URI again replaces its old entry and
        // moves it to the end.
        String key = "saf-" + Integer.toHexString(uri.hashCode());
        JSONArray a = readFolders();
        JSONArray out = new JSONArray();
        try {
            for (int i = 0; i < a.length(); i++) {   /* sin duplicados */
                if (!key.equals(a.getJSONObject(i).optString("key"))) out.put(a.getJSONObject(i));
            }
            out.put(new JSONObject().put("key", key).put("uri", uri)
                    .put("name", name == null || name.isEmpty() ? "Carpeta" : name));
        } catch (JSONException ignored) { }
        writeFolders(out);
        return key;
    }

    /* Quita una carpeta y libera el permiso persistente. */
    public synchronized boolean removeFolder(String key) {
        JSONArray a = readFolders();
        JSONArray out = new JSONArray();
        String uri = null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Keeps every other entry; if no entry matches, uri stays null and nothing is written.
            if (o != null && key.equals(o.optString("key"))) uri = o.optString("uri");
            else if (o != null) out.put(o);
        }
        if (uri == null) return false;
        writeFolders(out);
        try {
            // Gives back the read and write grant taken for the folder; errors are ignored.
            app.getContentResolver().releasePersistableUriPermission(
                    Uri.parse(uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Throwable ignored) { }
        return true;
    }

    /* Carpetas persistidas → Volumen SAF (las que han quedado
     * inaccesibles se filtran). */
    private List<RecManager.Volume> folderVolumes() {
        List<RecManager.Volume> out = new ArrayList<>();
        JSONArray a = readFolders();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            SafStorage st = new SafStorage(app, Uri.parse(o.optString("uri")));
            // Folders that fail the writable test are left out of the list but stay in
            // folders.json.
            if (st.writable())
                out.add(new RecManager.Volume(o.optString("key"), "folder", o.optString("name"), st));
        }
        return out;
    }

    /** Arranca (o reutiliza) el servidor HTTP y devuelve su puerto. */
    public synchronized int startHttp() throws IOException {
        // Recreated when never started or no longer alive; synchronized so two calls cannot start
        // two servers.
        if (http == null || !http.isAlive()) {
            http = new RecHttp(manager, downloads, timeshift, token);
            http.start(30000, false);
        }
        return http.getListeningPort();
    }

    /** Arranca el servicio de grabación en primer plano. */
    public void ensureService() {
        try {
            Intent i = new Intent(app, RecService.class);
            // Android O and later need startForegroundService here; any failure is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(i);
            else app.startService(i);
        } catch (Throwable t) {
            Log.w(TAG, "no se pudo arrancar el servicio de grabación: " + t);
        }
    }

}
