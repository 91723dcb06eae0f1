/*
 * Chooses where downloads are written and finds existing ones across volumes. The chosen volume
 * key is kept as JSON in targetFile. target() turns it into a usable volume, falling back to
 * internal when the saved one is absent or not writable, and every lookup checks that volume
 * before the rest. append() is a resumable writer: each chunk must start at the current size.
 * setTarget, append and remove are synchronized on the instance.
 */
package com.mivilia.rec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Descargas locales (/dl): el volumen interno más los que llegan por
 * `others` (USB, carpetas SAF). Un nombre se busca en todos los volumenes
 * presentes, primero en el destino; un fichero nuevo va al destino. */
public class DlStore {

    private final RecManager.Volume internal;
    private final RecManager.Volumes others;
    private final File targetFile;

    public DlStore(RecManager.Volume internal, RecManager.Volumes others, File targetFile) {
        this.internal = internal;
        this.others = others;
        this.targetFile = targetFile;
    }

    /**
     * Internal always comes first; a failure while listing removable volumes is swallowed, so the
     * store still works with internal alone.
     */
    private List<RecManager.Volume> volumes() {
        List<RecManager.Volume> out = new ArrayList<>();
        out.add(internal);
        if (others != null) {
            try { out.addAll(others.removable()); } catch (RuntimeException ignored) { }
        }
        return out;
    }

    private RecManager.Volume byKey(String key) {
        for (RecManager.Volume v : volumes()) if (v.key.equals(key)) return v;
        return null;
    }

    /**
     * Reads {"key": ...}; a missing file, bad JSON or an absent key all yield RecManager.INTERNAL.
     */
    private String savedTarget() {
        try (FileInputStream in = new FileInputStream(targetFile)) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"))
                    .optString("key", RecManager.INTERNAL);
        } catch (Exception e) { return RecManager.INTERNAL; }
    }

    /* Como RecManager.target(): sin el volumen elegido, interno. */
    private RecManager.Volume target() {
        RecManager.Volume v = byKey(savedTarget());
        if (v != null && (v == internal || v.storage.writable())) return v;
        return internal;
    }

    public synchronized JSONObject setTarget(String key) throws RecManager.RecError {
        RecManager.Volume v = byKey(key);
        // Same acceptance rule as target(), so a key saved here is one that target() will honor
        // while the volume stays present and writable.
        if (v == null || (v != internal && !v.storage.writable()))
            throw new RecManager.RecError("bad_storage");
        try (FileOutputStream os = new FileOutputStream(targetFile)) {
            os.write(new JSONObject().put("key", key).toString().getBytes("UTF-8"));
        } catch (Exception e) { throw new RecManager.RecError("generic"); }
        return info();
    }

    public JSONObject info() {
        JSONObject o = new JSONObject();
        try {
            RecManager.Volume t = target();
            o.put("key", t.key).put("kind", t.kind).put("label", t.label)
                    .put("free", t.storage.free())
                    .put("wantedMissing", !savedTarget().equals(t.key));
            JSONArray options = new JSONArray();
            for (RecManager.Volume v : volumes()) {
                options.put(new JSONObject().put("key", v.key).put("kind", v.kind)
                        .put("label", v.label).put("free", v.storage.free()));
            }
            o.put("options", options);
        } catch (JSONException ignored) { }
        return o;
    }

    /* Volumen que tiene el fichero: el destino primero. */
    private RecStorage locate(String name) {
        RecManager.Volume t = target();
        if (t.storage.size(name) >= 0) return t.storage;
        // The target is checked a second time here; each size call on a SAF volume is a provider
        // query.
        for (RecManager.Volume v : volumes()) if (v.storage.size(name) >= 0) return v.storage;
        return null;
    }

    /** Primer fichero cuyo nombre empieza por prefix: {name, size}, o null. */
    public JSONObject find(String prefix) throws JSONException {
        RecManager.Volume t = target();
        List<RecManager.Volume> order = volumes();
        // Moves the target to the front so a match there wins over other volumes; within a volume
        // the first name in listing order is returned.
        order.remove(t);
        order.add(0, t);
        for (RecManager.Volume v : order) {
            for (String n : v.storage.names()) {
                if (n.startsWith(prefix)) return new JSONObject().put("name", n).put("size", v.storage.size(n));
            }
        }
        return null;
    }

    public long size(String name) {
        RecStorage st = locate(name);
        return st == null ? -1 : st.size(name);
    }

    /** Ruta absoluta del fichero; null si no está o no es un fichero normal. */
    public String path(String name) {
        RecStorage st = locate(name);
        File f = st == null ? null : st.file(name);
        // SAF volumes have no plain File, so a name stored there gives null.
        return f == null ? null : f.getAbsolutePath();
    }

    /** Añade len bytes en offset, que debe ser el tamaño actual; devuelve el nuevo tamaño. */
    public synchronized long append(String name, long offset, byte[] bytes, int len)
            throws RecManager.RecError, IOException {
        RecStorage st = locate(name);
        if (st == null) st = target().storage;
        // A file found nowhere is created on the target, where size -1 counts as 0, so its first
        // chunk must use offset 0.
        long cur = Math.max(0, st.size(name));
        // The error carries the real size so the caller can resume. With 1000 bytes stored, offset
        // 800 fails as "offset:1000", while offset 1000 with len 500 returns 1500.
        if (offset != cur) throw new RecManager.RecError("offset:" + cur);
        // Opened even for len 0, which creates an empty file if none existed.
        try (OutputStream os = st.openWrite(name)) {
            if (len > 0) os.write(bytes, 0, len);
        }
        return cur + len;
    }

    public synchronized boolean remove(String name) {
        RecStorage st = locate(name);
        return st != null && st.delete(name);
    }

    public InputStream openRead(String name, long offset) throws IOException {
        RecStorage st = locate(name);
        if (st == null) throw new FileNotFoundException(name);
        return st.openRead(name, offset);
    }
}
