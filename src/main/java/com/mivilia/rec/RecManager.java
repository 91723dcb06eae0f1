/*
 * Keeps a JSON index of recordings and moves each one from scheduled through recording to done,
 * failed or cancelled. schedule checks a request, fixes its destination to the current target
 * volume, adds the entry and calls tick. tick starts due entries through begin while fewer than
 * two are running. begin spawns a daemon thread that streams the URL through the engine into the
 * volume's storage and ends in finish, which saves the outcome and frees the slot. The running map
 * is shared between caller threads and recording threads, and its size is what limits concurrency.
 * Destinations are resolved by key on every lookup from the internal directory plus any injected
 * removable volumes, and the default choice is persisted in target.json.
 */
package com.mivilia.rec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Orquestador de grabaciones: índice, programación, destinos de
 * almacenamiento y un hilo por grabación.
 *
 * No depende de Android; lo que hace falta de la plataforma (volúmenes
 * extraíbles, arrancar el servicio) llega por Hooks y Volumes desde
 * RecRuntime.
 *
 * Concurrencia: 2 simultáneas; las demás esperan a que se libere un
 * hueco. */
public class RecManager {

    /**
     * Compared against running.size() in tick; due entries past this limit stay scheduled, with
     * waiting set to concurrent, until a slot frees.
     */
    public static final int MAX_CONCURRENT = 2;

    /**
     * schedule compares end minus start, in minutes as a double, against this; exactly 480 minutes
     * passes, and 480 minutes plus one second fails with too_long.
     */
    public static final long MAX_MINUTES = 480;                /* 8 h */
    /**
     * 600 MiB, 629145600 bytes; schedule refuses with no_space only when the target reports a
     * known free value below this, and a negative free value skips the check.
     */
    public static final long MIN_FREE_BYTES = 600L * 1024 * 1024;
    /**
     * Key of the app's own directory volume: first entry of volumeList and the fallback whenever a
     * saved or recorded key cannot be resolved or written.
     */
    public static final String INTERNAL = "internal";

    /* ---- hooks/volúmenes inyectados desde Android ---- */

    public interface Hooks {
        /* Asegura que el servicio en primer plano esté vivo. */
        void ensureService();
    }

    /**
     * Asked for removable volumes on every key lookup, so its answer can change between calls as
     * media come and go.
     */
    public interface Volumes {
        List<Volume> removable();
    }

    /* ---- estado ---- */

    private final File dir;
    private final RecStore store;
    private final RecEngine engine;
    /**
     * Holds the persisted default destination as a small JSON object with a key field.
     */
    private final File targetFile;
    private final Hooks hooks;
    private final Volumes volumes;

    /**
     * Maps a recording id to its live thread and stop flag; begin adds the entry and finish
     * removes it last, so the size is the number of active recordings.
     */
    private final Map<String, Running> running = new ConcurrentHashMap<>();
    private final SecureRandom rng = new SecureRandom();

    public RecManager(File dir, String userAgent, Hooks hooks) {
        this(dir, userAgent, hooks, null);
    }

    public RecManager(File dir, String userAgent, Hooks hooks, Volumes volumes) {
        this.dir = dir;
        this.volumes = volumes;
        this.targetFile = new File(dir, "target.json");
        // Created before the index store is opened inside it.
        dir.mkdirs();
        this.store = new RecStore(new File(dir, "index.json"));
        this.engine = new RecEngine(userAgent);
        this.hooks = hooks;
        // Runs after store and volumes are assigned, since it resolves each entry's storage.
        recover();
    }

    public File dir() { return dir; }
    /**
     * Each recording's bytes are stored under its id plus .ts, in whichever storage its entry
     * points to.
     */
    private static String nameOf(String id) { return id + ".ts"; }

    /* Tras reiniciar el proceso, las grabaciones que quedaron a medias
     * con datos en disco pasan a `done`; sin datos, a `failed`. En
     * ambos casos con error "interrupted". */
    private void recover() {
        for (JSONObject r : store.all()) {
            if (!"recording".equals(r.optString("status"))) continue;
            RecStorage st = storageOf(r);
            // -1 marks an unreachable volume, so such entries become failed, the same as an empty
            // file.
            long sz = st == null ? -1 : st.size(nameOf(r.optString("id")));
            try {
                if (sz > 0) {
                    r.put("status", "done"); r.put("size", sz);
                    r.put("finishedAt", System.currentTimeMillis());
                    r.put("error", "interrupted");
                } else {
                    r.put("status", "failed");
                    r.put("error", "interrupted");
                }
            } catch (JSONException e) { /* imposible */ }
        }
        // A single save after the loop persists all repaired entries.
        store.save();
    }

    /* ---- volúmenes (interno + USB) y elección de destino ---- */

    public List<Volume> volumeList() {
        // Internal comes first, so volumeByKey finds it before any removable volume that reports
        // the same key.
        List<Volume> out = new ArrayList<>();
        out.add(new Volume(INTERNAL, "internal", "", dir));
        if (volumes != null) {
            // A RuntimeException from the provider leaves only the internal volume, so lookups
            // still work.
            try { out.addAll(volumes.removable()); } catch (RuntimeException ignored) { }
        }
        return out;
    }

    /**
     * Rebuilds the volume list on each call and returns null when the key matches no current
     * volume, such as an unplugged drive.
     */
    private Volume volumeByKey(String key) {
        for (Volume v : volumeList()) if (v.key.equals(key)) return v;
        return null;
    }

    private String savedTarget() {
        try (FileInputStream in = new FileInputStream(targetFile)) {
            // Uses a single read of up to 512 bytes; a missing file, an empty read (n of -1 is
            // clamped to 0, which gives invalid JSON) or any parse error yields INTERNAL.
            byte[] b = new byte[512];
            int n = in.read(b);
            return new JSONObject(new String(b, 0, Math.max(0, n), "UTF-8"))
                    .optString("key", INTERNAL);
        } catch (Exception e) { return INTERNAL; }
    }

    public Volume target() {
        Volume v = volumeByKey(savedTarget());
        // Internal is accepted without the writable test; a saved USB or folder key that is absent
        // or read-only falls through to internal.
        if (v != null && (v.key.equals(INTERNAL) || v.storage.writable())) return v;
        return volumeByKey(INTERNAL);   /* fallback silencioso (USB ausente) */
    }

    public JSONObject setTarget(String key) throws RecError {
        Volume v = volumeByKey(key);
        // Uses the same test as target(), so a key that target() would reject is never written.
        if (v == null || (!v.key.equals(INTERNAL) && !v.storage.writable()))
            throw new RecError("bad_storage");
        try (FileOutputStream os = new FileOutputStream(targetFile)) {
            // Overwrites the whole file; any write failure is reported as generic.
            os.write(new JSONObject().put("key", key).toString().getBytes("UTF-8"));
        } catch (Exception e) { throw new RecError("generic"); }
        return storageInfo();
    }

    public JSONObject storageInfo() {
        JSONObject o = new JSONObject();
        try {
            Volume t = target();
            String wanted = savedTarget();
            // t.key is the effective target, so wantedMissing is true after a fallback: a saved
            // vol-1a2b with its drive removed gives key internal and wantedMissing true.
            o.put("key", t.key).put("kind", t.kind).put("label", t.label)
                    .put("free", t.storage.free())
                    .put("wantedMissing", !wanted.equals(t.key));
            JSONArray options = new JSONArray();
            // Lists every current volume, internal included, with its free space.
            for (Volume v : volumeList()) {
                options.put(new JSONObject().put("key", v.key).put("kind", v.kind)
                        .put("label", v.label).put("free", v.storage.free()));
            }
            o.put("options", options);
        } catch (JSONException ignored) { }
        return o;
    }

    /* Backend de almacenamiento de la grabación (null si su volumen no está). */
    private RecStorage storageOf(JSONObject r) {
        // Entries without storageKey count as internal.
        Volume v = volumeByKey(r.optString("storageKey", INTERNAL));
        return v == null ? null : v.storage;
    }

    /* ---- vista pública de una grabación (sin paths) ---- */

    private JSONObject pub(JSONObject r) {
        // Client view of an entry: plain fields are copied, storage details are reduced to a usb
        // or local kind plus a label, and flags and progress are computed.
        JSONObject o = new JSONObject();
        try {
            String st = r.optString("status");
            o.put("id", r.optString("id"));
            o.put("channelId", r.optString("channelId"));
            o.put("channelName", r.optString("channelName"));
            o.put("title", r.optString("title"));
            o.put("startAt", r.optLong("startAt"));
            o.put("endAt", r.optLong("endAt"));
            o.put("status", st);
            o.put("size", r.optLong("size"));
            /* Donde quedó — por NOMBRE, nunca por path. */
            String sk = r.optString("storageKind");
            // Both usb and folder kinds show as usb; internal, empty or any other kind shows as
            // local.
            o.put("storage", "usb".equals(sk) || "folder".equals(sk) ? "usb" : "local");
            o.put("storageName", r.optString("storageLabel"));
            RecStorage cur = storageOf(r);
            o.put("storageMissing", cur == null);
            o.put("error", r.optString("error"));
            o.put("errorDetail", r.optString("errorDetail"));
            o.put("waiting", r.optString("waiting"));
            // busy is always JSON null in this view.
            o.put("busy", JSONObject.NULL);
            o.put("createdAt", r.optLong("createdAt"));
            o.put("finishedAt", r.has("finishedAt")
                    ? r.optLong("finishedAt") : JSONObject.NULL);
            // size(id) is -1 unless the entry is done and its volume still resolves, so a done
            // recording on a removed drive is not playable.
            o.put("playable", "done".equals(st) && size(r.optString("id")) >= 0);
            o.put("stopping", r.optBoolean("stopping"));
            /* Progreso por reloj de pared, acotado a la duración prevista. */
            long expectedSec = Math.max(0, (r.optLong("endAt") - r.optLong("startAt")) / 1000L);
            long recordedSec = 0;
            if ("recording".equals(st)) {
                // Uses the real start set by begin if present, else the planned start; 700 s after
                // it on an 1800 s recording gives 700, and after 2000 s still 1800.
                long since = r.optLong("startedAt", r.optLong("startAt"));
                recordedSec = Math.min(expectedSec,
                        Math.max(0, (System.currentTimeMillis() - since) / 1000L));
            } else if ("done".equals(st)) {
                // Done entries use the value stored by finish, falling back to the planned length
                // for entries without it, such as ones settled by recover.
                recordedSec = r.optLong("recordedSec", expectedSec);
            }
            o.put("recordedSec", recordedSec);
            o.put("expectedSec", expectedSec);
        } catch (JSONException ignored) { }
        return o;
    }

    public JSONArray list() {
        List<JSONObject> all = store.all();
        // Newest start first.
        all.sort((x, y) -> Long.compare(y.optLong("startAt"), x.optLong("startAt")));
        JSONArray a = new JSONArray();
        for (JSONObject r : all) a.put(pub(r));
        return a;
    }

    public JSONObject usage() {
        long used = 0;
        for (JSONObject r : store.all())
            if ("done".equals(r.optString("status"))) used += r.optLong("size");
        long free = target().storage.free();
        JSONObject u = new JSONObject();
        try {
            // quota is used plus free, e.g. 2 GiB used and 8 GiB free give 10 GiB; an unknown
            // (negative) free value gives quota 0.
            u.put("used", used).put("quota", free >= 0 ? used + free : 0);
        } catch (JSONException ignored) { }
        return u;
    }

    public JSONObject limits() {
        long free = target().storage.free();
        JSONObject l = new JSONObject();
        try {
            l.put("maxMinutes", MAX_MINUTES)
                    .put("maxConcurrent", MAX_CONCURRENT)
                    /* quotaGb sale del espacio libre real; 500 si no se conoce. */
                    .put("quotaGb", free < 0 ? 500 : Math.max(1, free / (1024L * 1024 * 1024)))
                    .put("retentionDays", 3650)
                    .put("startMarginSec", 60).put("endMarginSec", 120);
        } catch (JSONException ignored) { }
        return l;
    }

    /* ---- acceso a los bytes ---- */

    public long size(String id) {
        JSONObject r = store.get(id);
        // -1 means not playable: unknown id, status other than done, or volume no longer present.
        if (r == null || !"done".equals(r.optString("status"))) return -1;
        RecStorage st = storageOf(r);
        return st == null ? -1 : st.size(nameOf(id));
    }

    /* Solo grabaciones terminadas cuyo fichero sigue accesible; si no,
     * FileNotFoundException. */
    public InputStream openRead(String id, long offset) throws IOException {
        JSONObject r = store.get(id);
        RecStorage st = r == null ? null : storageOf(r);
        // size(id) repeats the lookup and also enforces the done status.
        if (st == null || size(id) < 0) throw new FileNotFoundException(id);
        return st.openRead(nameOf(id), offset);
    }

    public File fileOf(String id) {
        JSONObject r = store.get(id);
        // Same conditions as size(): only done entries on a present volume give a file.
        if (r == null || !"done".equals(r.optString("status"))) return null;
        RecStorage st = storageOf(r);
        return st == null ? null : st.file(nameOf(id));
    }

    public boolean hasWork() {
        for (JSONObject r : store.all()) {
            String s = r.optString("status");
            // Scheduled or recording entries mean more ticks are still needed.
            if ("scheduled".equals(s) || "recording".equals(s)) return true;
        }
        return false;
    }

    public int activeCount() { return running.size(); }

    public String nowRecording() {
        for (JSONObject r : store.all())
            if ("recording".equals(r.optString("status"))) return r.optString("title");
        return "";
    }

    /* ---- programación ---- */

    public JSONObject schedule(JSONObject req) throws RecError {
        long now = System.currentTimeMillis();
        String url = req.optString("url", "");
        // A missing or non-positive start means start now.
        long startAt = req.optLong("startAt", now);
        if (startAt <= 0) startAt = now;
        long endAt = req.optLong("endAt", 0);

        // Requires an http or https scheme, in any case, followed by at least one character.
        if (!url.matches("(?i)^https?://.+")) throw new RecError("bad_url");
        // End must lie after both start and now, so a window that is already over is rejected.
        if (endAt <= Math.max(startAt, now)) throw new RecError("bad_time");
        // At most 14 days ahead, 1209600000 ms.
        if (startAt > now + 14L * 24 * 60 * 60 * 1000) throw new RecError("too_far");
        if ((double) (endAt - startAt) / 60000 > MAX_MINUTES) throw new RecError("too_long");

        Volume vol = target();
        long free = vol.storage.free();
        if (free >= 0 && free < MIN_FREE_BYTES) throw new RecError("no_space");

        JSONObject r = new JSONObject();
        try {
            // 8 random bytes become 16 lowercase hex characters for the id.
            byte[] b = new byte[8];
            rng.nextBytes(b);
            StringBuilder id = new StringBuilder();
            for (byte x : b) id.append(String.format("%02x", x));
            // Channel name is capped at 120 characters; the title defaults to it, or to Grabación
            // when it is empty, and is capped at 160.
            String channel = clip(req.optString("channelName", ""), 120);
            r.put("id", id.toString())
                    .put("channelId", req.optString("channelId", ""))
                    .put("channelName", channel)
                    .put("title", clip(req.optString("title", channel.isEmpty()
                            ? "Grabación" : channel), 160))
                    .put("url", url)
                    .put("startAt", Math.max(now, startAt))
                    .put("endAt", endAt).put("status", "scheduled")
                    /* Destino elegido al programar. */
                    .put("storageKey", vol.key).put("storageKind", vol.kind)
                    .put("storageLabel", vol.label)
                    .put("size", 0).put("createdAt", now);
        } catch (JSONException e) { throw new RecError("generic"); }
        // Added before tick, so a request whose start is now or past begins recording at once if a
        // slot is free.
        store.add(r);
        // Keeps the service alive so later ticks run for this entry.
        if (hooks != null) hooks.ensureService();
        tick();
        return pub(r);
    }

    private static String clip(String s, int n) {
        // Keeps the first n chars; shorter strings come back unchanged.
        return s.length() > n ? s.substring(0, n) : s;
    }

    /* Parar ya con lo grabado: una programada se cancela; una en curso
     * se marca stopping, se pide parar al motor y se espera hasta 8 s. */
    public JSONObject finishNow(String id) {
        JSONObject r = store.get(id);
        if (r == null) return null;
        String st = r.optString("status");
        if ("scheduled".equals(st)) {
            // Removed from the index; the returned view shows cancelled, but that status is not
            // stored anywhere.
            store.remove(id);
            try { r.put("status", "cancelled"); } catch (JSONException ignored) { }
            return pub(r);
        }
        Running run = running.get(id);
        // Entries in other states, or without a live thread, are returned as they are.
        if (run != null) {
            try { r.put("stopping", true); } catch (JSONException ignored) { }
            run.stop.set(true);
            // Waits up to 8 s for finish to record the outcome; if the thread takes longer, the
            // view can still show recording with stopping true.
            try { run.thread.join(8000); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Reads the entry again, falling back to the local copy if it has left the index
        // meanwhile.
        return pub(store.get(id) != null ? store.get(id) : r);
    }

    public boolean remove(String id) {
        JSONObject r = store.get(id);
        if (r == null) return false;
        Running run = running.get(id);
        // Stops a live recording first, so its output is closed before the file is deleted.
        if (run != null) {
            run.stop.set(true);
            try { run.thread.join(8000); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        RecStorage st = storageOf(r);
        // Deletes the file only when the volume resolves; with a missing volume the entry is
        // removed but the file is left.
        if (st != null) st.delete(nameOf(id));
        store.remove(id);
        return true;
    }

    /* ---- scheduler: llamado por el servicio y por cada programación;
     * re-evalúa el estado en cada tick ---- */

    public synchronized void tick() {
        // synchronized so a service tick and a schedule call cannot both see a free slot and start
        // more than MAX_CONCURRENT recordings.
        long now = System.currentTimeMillis();
        for (JSONObject r : store.all()) {
            if (!"scheduled".equals(r.optString("status"))) continue;
            try {
                // Checked before the start time, so an entry whose whole window passed while it
                // waited becomes failed with missed.
                if (r.optLong("endAt") <= now) {
                    /* Pasó la hora de fin sin llegar a arrancar. */
                    r.put("status", "failed"); r.put("error", "missed");
                    store.save();
                    continue;
                }
                if (r.optLong("startAt") > now) continue;
                // Counts threads started earlier in this same loop too, because begin adds to
                // running before returning.
                if (running.size() >= MAX_CONCURRENT) {
                    // begin clears waiting when the entry later starts.
                    r.put("waiting", "concurrent");
                    continue;
                }
                begin(r);
            } catch (JSONException ignored) { }
        }
    }

    private void begin(JSONObject r) throws JSONException {
        String id = r.optString("id");
        r.put("status", "recording");
        r.put("startedAt", System.currentTimeMillis());
        r.put("waiting", "");
        RecStorage st = storageOf(r);
        // A vanished or read-only destination is replaced by internal at start, and the storage
        // fields are rewritten so later size and read calls look there.
        if (st == null || !st.writable()) {
            /* Destino no disponible al empezar: cae a interno. */
            st = volumeByKey(INTERNAL).storage;
            r.put("storageKey", INTERNAL).put("storageKind", "internal")
                    .put("storageLabel", "");
            r.put("errorDetail", "usb_missing");
        }
        // Saved before the thread starts, so a restart mid-recording finds status recording and
        // recover can settle it.
        store.save();
        // Effectively final copy for use inside the lambda.
        RecStorage target = st;
        final String name = nameOf(id);
        Thread t = new Thread(() -> {
            // One-element array so the lambda can update the last save time.
            long[] lastSave = {0};
            RecEngine.Result res;
            OutputStream os = null;
            try {
                os = target.openWrite(name);
                // running.get(id) is read inside the thread and is present because running.put
                // runs before t.start().
                res = engine.record(r.optString("url"), os, r.optLong("endAt"),
                        running.get(id).stop, bytes -> {
                            /* tamaño en el índice, como mucho cada 3 s */
                            long now = System.currentTimeMillis();
                            // Updates size on the entry at most once per 3 s; no save is called
                            // here.
                            if (now - lastSave[0] > 3000) {
                                lastSave[0] = now;
                                try { r.put("size", bytes); } catch (JSONException ignored) { }
                            }
                        });
            } catch (Throwable e) {
                res = new RecEngine.Result();
                // IOException maps to storage and any other Throwable to generic; the message
                // becomes detail, as the text null when absent.
                res.error = e instanceof IOException ? "storage" : "generic";
                res.detail = String.valueOf(e.getMessage());
            } finally {
                // Closed before finish, so the size read there covers every written byte.
                if (os != null) { try { os.close(); } catch (IOException ignored) { } }
            }
            finish(r, target, name, res);
        }, "rec-" + id);
        // Registered before start so the thread's lookup of its stop flag finds it.
        running.put(id, new Running(t));
        // Daemon, so a recording thread does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    private void finish(JSONObject r, RecStorage st, String name, RecEngine.Result res) {
        try {
            // A negative size from unreachable storage counts as 0 and leads to failed.
            long size = Math.max(0, st.size(name));
            long since = r.optLong("startedAt", r.optLong("startAt"));
            // recordedSec is wall-clock time since the start, e.g. started at 10:00:00 and
            // finished at 10:12:30 gives 750.
            r.put("size", size).put("finishedAt", System.currentTimeMillis())
                    .put("recordedSec", Math.max(0,
                            (System.currentTimeMillis() - since) / 1000))
                    .put("stopping", false);
            if (size > 0) {
                /* Con datos cuenta como hecha, aunque haya habido error. */
                r.put("status", "done");
                // An empty error means the engine reported success.
                if (!res.error.isEmpty()) {
                    r.put("error", res.error);
                    r.put("errorDetail", res.detail);
                }
            } else {
                r.put("status", "failed");
                r.put("error", res.error.isEmpty() ? "nodata" : res.error);
                r.put("errorDetail", res.detail);
                // An empty or missing output is deleted.
                st.delete(name);
            }
        } catch (JSONException ignored) { }
        store.save();
        // The slot is freed last, after the save, so tick cannot start a new recording while this
        // one is still being finalized.
        running.remove(r.optString("id"));
    }

    /* ---- un volumen con identidad ---- */

    public static class Volume {
        public final String key, kind, label;
        public final RecStorage storage;
        /**
         * Set only through the File constructor; the RecStorage constructor leaves it null.
         */
        public final File dir;   /* null en backend SAF */

        public Volume(String key, String kind, String label, File root) {
            // Wraps the directory in a file-based storage backend.
            this(key, kind, label, new RecStorage.Files(root), root);
        }

        public Volume(String key, String kind, String label, RecStorage storage) {
            this(key, kind, label, storage, null);
        }

        private Volume(String key, String kind, String label,
                       RecStorage storage, File dir) {
            this.key = key; this.kind = kind; this.label = label;
            this.storage = storage; this.dir = dir;
        }
    }

    public static class RecError extends Exception {
        /**
         * The code is also the exception message, e.g. bad_url, too_long or no_space from
         * schedule.
         */
        public final String code;
        public RecError(String code) { super(code); this.code = code; }
    }

    private static class Running {
        /**
         * Set by finishNow or remove and passed to the engine so the recording can end early.
         */
        final AtomicBoolean stop = new AtomicBoolean(false);
        final Thread thread;
        Running(Thread t) { this.thread = t; }
    }
}
