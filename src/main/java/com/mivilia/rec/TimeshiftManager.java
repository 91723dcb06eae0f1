/*
 * Records a live HLS stream into a per-session folder of numbered .ts files and keeps an HLS
 * playlist over them, so a player can go back within a sliding window. start checks the URL,
 * creates a random session folder and a daemon thread running loop, then waits up to 12 s for
 * material or an error code. loop polls the origin playlist and fetches each new segment. Under
 * the Session monitor it writes the file, appends a Seg, then calls evict and publish, which
 * rebuilds Session.playlist. Readers refresh lastAccess through get, and a session nobody reads
 * for idleMs is stopped, which removes it from the map and deletes its folder.
 */
package com.mivilia.rec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Guarda el buffer del directo como segmentos sueltos en disco y publica una
 * playlist HLS con ellos.
 *
 * La ventana es por TIEMPO y por MEMORIA: se expulsa por el que limite antes.
 * Una sesion que nadie consulta durante idleMs se cierra sola.
 */
public class TimeshiftManager {
    /**
     * Serves two purposes: start is released once this many segments exist, and evict never
     * shrinks a session below this count plus one.
     */
    private static final int READY_SEGMENTS = 2;

    /**
     * Concurrent because session threads call stop on their own while callers look up, list and
     * stop sessions.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final File dir;
    private final RecEngine engine;
    private final long defaultWindowSec;
    private final long maxBytes;
    private final long idleMs;
    private final SecureRandom random = new SecureRandom();

    public TimeshiftManager(File dir, String userAgent) {
        // Defaults are a 900 s window, a 1.5 GiB byte cap and a 90 s idle timeout.
        this(dir, userAgent, 900L, 1610612736L, 90000L);
    }

    public TimeshiftManager(File dir, String userAgent, long windowSec, long maxBytes, long idleMs) {
        this.dir = dir;
        this.engine = new RecEngine(userAgent);
        this.defaultWindowSec = windowSec;
        this.maxBytes = maxBytes;
        this.idleMs = idleMs;
    }

    /**
     * One stored segment. n is the local file number (n.ts), not the origin's media sequence, and
     * disc marks a discontinuity before it in the playlist.
     */
    static final class Seg {
        int n;
        double dur;
        long size;
        boolean disc;
    }

    public static final class Session {
        public final String id;
        final File folder;
        /**
         * Guarded by the Session monitor: loop changes it inside synchronized (s), and the public
         * getters are synchronized to match.
         */
        final List<Seg> segs = new ArrayList<>();
        final long winSec;
        String mediaUrl = "";
        /**
         * Origin media sequence of the last segment attempted, failed or not; -1 until the first
         * playlist is read.
         */
        long lastOrigin = -1;
        long bytes = 0;
        /**
         * Next local file number; it only grows, so numbers stay unique even after eviction and
         * after an origin restart.
         */
        int next = 0;
        boolean started = false;
        boolean pendingDisc = false;
        volatile boolean stopped = false;
        /**
         * Empty while healthy; fail sets a short code that start turns into a RecError.
         */
        volatile String error = "";
        volatile long lastAccess = System.currentTimeMillis();
        double target = 4;
        int failures = 0;
        /**
         * Volatile so a reader on another thread sees the whole string from the most recent
         * publish without locking.
         */
        volatile String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n";
        /**
         * Counted down once, either when READY_SEGMENTS segments are stored or when fail records
         * an error, whichever comes first.
         */
        final CountDownLatch ready = new CountDownLatch(1);
        Thread thread;

        Session(String id, File folder, long winSec) {
            this.id = id;
            this.folder = folder;
            this.winSec = winSec;
        }

        public synchronized int segments() {
            return segs.size();
        }

        public synchronized double seconds() {
            double s = 0;
            for (Seg x : segs) s += x.dur;
            return s;
        }

        public synchronized long bytes() {
            return bytes;
        }
    }

    public Map<String, Session> sessions() {
        return sessions;
    }

    public void purge() {
        // Wipes every session folder, including those of sessions still in the map, then recreates
        // the empty root.
        deleteTree(dir);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // Children go first because File.delete does not remove a directory that still has
        // contents.
        if (kids != null) for (File k : kids) deleteTree(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /** Abre el directo y espera a tener material. */
    public Session start(String url, long windowSec) throws RecManager.RecError {
        // Only http or https URLs, checked case-insensitively, are accepted.
        if (url == null || !url.matches("(?i)^https?://.+"))
            throw new RecManager.RecError("bad_url");
        // A positive request is clamped to 30..7200 s (10 becomes 30, 10000 becomes 7200); zero or
        // negative uses the manager default.
        long win = windowSec > 0 ? Math.max(30, Math.min(7200, windowSec)) : defaultWindowSec;
        byte[] id = new byte[12];
        random.nextBytes(id);
        StringBuilder sb = new StringBuilder();
        // The 12 random bytes become 24 hex characters, used as the session id, folder name and
        // thread name.
        for (byte b : id) sb.append(String.format("%02x", b));

        File folder = new File(dir, sb.toString());
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        Session s = new Session(sb.toString(), folder, win);
        sessions.put(s.id, s);

        s.thread = new Thread(() -> {
            loop(s, url);
            // Once the stream has ended or failed, the buffer stays readable until nobody has read
            // it for idleMs, then the session and its folder go.
            try {
                while (!s.stopped && System.currentTimeMillis() - s.lastAccess <= idleMs) Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            stop(s.id);
        }, "timeshift-" + s.id);
        s.thread.setDaemon(true);
        s.thread.start();

        try {
            s.ready.await(12, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The latch may also run out after 12 s, so a single stored segment is enough to succeed;
        // no segment gives "timeout" and the half-built session is stopped.
        if (!s.error.isEmpty() || s.segments() < 1) {
            String code = s.error.isEmpty() ? "timeout" : s.error;
            stop(s.id);
            throw new RecManager.RecError(code);
        }
        return s;
    }

    public boolean stop(String id) {
        // Removing first makes a second call for the same id return false and do nothing.
        Session s = sessions.remove(id);
        if (s == null) return false;
        s.stopped = true;
        // Interrupting ends the sleep in loop or in the idle wait, so the thread notices stopped
        // promptly.
        if (s.thread != null) s.thread.interrupt();
        deleteTree(s.folder);
        return true;
    }

    public Session get(String id) {
        Session s = sessions.get(id);
        if (s != null) s.lastAccess = System.currentTimeMillis();
        return s;
    }

    public File segmentFile(Session s, int n) {
        File f = new File(s.folder, n + ".ts");
        // Null once the segment has been evicted or was never written.
        return f.isFile() ? f : null;
    }

    /* ----------------------------- loop ----------------------------- */

    private void loop(Session s, String originUrl) {
        while (!s.stopped) {
            try {
                // The master playlist is resolved only once; after that the chosen media playlist
                // URL is polled directly.
                if (s.mediaUrl.isEmpty()) {
                    String txt = engine.fetchText(originUrl);
                    if (!txt.contains("#EXTM3U")) {
                        fail(s, "unsupported");
                        return;
                    }
                    RecEngine.Playlist top = RecEngine.parse(txt, originUrl);
                    // A master playlist is replaced by its best variant; a plain media playlist is
                    // used as given.
                    s.mediaUrl = top.master ? top.bestVariant : originUrl;
                    if (s.mediaUrl.isEmpty()) {
                        fail(s, "unsupported");
                        return;
                    }
                }

                RecEngine.Playlist pl = RecEngine.parse(engine.fetchText(s.mediaUrl), s.mediaUrl);
                if (pl.encrypted) {
                    fail(s, "encrypted");
                    return;
                }
                if (pl.map) {
                    fail(s, "unsupported");
                    return;
                }
                s.target = pl.target;
                int n = pl.segs.size();
                if (!s.started) {
                    // Arranca cerca del edge: los segmentos viejos no aportan.
                    s.lastOrigin = pl.endList ? pl.mediaSeq - 1 : pl.mediaSeq - 1 + Math.max(0, n - 3);
                    s.started = true;
                } else if (pl.mediaSeq + n - 1 < s.lastOrigin) {
                    // El origen reinicio su directo (o salto muy atras): empieza desde ya, y el
                    // siguiente segmento lleva una discontinuidad.
                    s.lastOrigin = pl.mediaSeq - 1;
                    // For example lastOrigin 500 and a new playlist at mediaSeq 0 with 5 segments:
                    // 4 < 500, so lastOrigin becomes -1 and all five are fetched after a
                    // discontinuity.
                    s.pendingDisc = true;
                } else if (pl.mediaSeq > s.lastOrigin + 1) {
                    // The origin moved past segments never fetched, so the next stored one is
                    // marked as a discontinuity.
                    s.pendingDisc = true;
                }

                AtomicBoolean stopped = new AtomicBoolean(false);
                for (int i = 0; i < n && !s.stopped; i++) {
                    long seq = pl.mediaSeq + i;
                    if (seq <= s.lastOrigin) continue;
                    byte[] buf = engine.fetchSegment(pl.segs.get(i), stopped);
                    // Advancing even on failure means a lost segment is skipped; pendingDisc marks
                    // the gap in the next stored one.
                    s.lastOrigin = seq; // aunque fallara, no reintentarlo
                    if (buf == null) {
                        s.pendingDisc = true;
                        continue;
                    }
                    synchronized (s) {
                        int num = s.next++;
                        try (FileOutputStream o = new FileOutputStream(new File(s.folder, num + ".ts"))) {
                            o.write(buf);
                        }
                        Seg seg = new Seg();
                        seg.n = num;
                        seg.dur = pl.durs.get(i);
                        seg.size = buf.length;
                        // Keeps the origin's own discontinuity flag and adds one for any gap or
                        // restart detected earlier.
                        seg.disc = pl.discs.get(i) || s.pendingDisc;
                        s.segs.add(seg);
                        s.pendingDisc = false;
                        s.bytes += buf.length;
                        evict(s);
                        publish(s);
                        // segments() re-enters the monitor already held here, which Java allows.
                        if (s.segments() >= READY_SEGMENTS) s.ready.countDown();
                    }
                }
                // Reset only after a whole playlist round completes, so the limit below counts
                // consecutive failed rounds.
                s.failures = 0;
                if (pl.endList) {
                    // A finished stream gets the end tag and the thread stops polling; the files
                    // stay until the idle wait ends.
                    s.playlist += "#EXT-X-ENDLIST\n";
                    return;
                }
            } catch (IOException e) {
                s.failures++;
                // Eight consecutive failures end the session, and a FileNotFoundException before
                // any segment is stored ends it at once; the code is "unreachable" with nothing
                // stored, else "stalled".
                if (s.failures >= 8 || (e instanceof FileNotFoundException && s.segs.isEmpty())) {
                    fail(s, s.segs.isEmpty() ? "unreachable" : "stalled");
                    return;
                }
            }

            if (s.stopped) return;
            if (System.currentTimeMillis() - s.lastAccess > idleMs) {
                stop(s.id); // nadie lo mira
                return;
            }
            try {
                // Polls at half the target duration, bounded to 1..5 s: target 4 gives 2 s, 12
                // gives 5 s, 1 gives 1 s.
                Thread.sleep((long) (Math.min(5, Math.max(1, s.target / 2)) * 1000));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void fail(Session s, String code) {
        s.error = code;
        // Releases start immediately so it can report the code instead of waiting out the 12 s.
        s.ready.countDown();
    }

    private void evict(Session s) {
        double total = 0;
        for (Seg x : s.segs) total += x.dur;
        // Drops the oldest segments while the window is over time or over bytes, but keeps at
        // least four. Example: winSec 30 with four 10 s segments totals 40, too many, so one goes
        // and 30 remains, which is within the window.
        while (s.segs.size() > READY_SEGMENTS + 1 && (total > s.winSec || s.bytes > maxBytes)) {
            Seg old = s.segs.remove(0);
            total -= old.dur;
            s.bytes -= old.size;
            //noinspection ResultOfMethodCallIgnored
            new File(s.folder, old.n + ".ts").delete();
        }
    }

    private void publish(Session s) {
        // The media sequence is the local number of the oldest kept segment, so it rises by one
        // per eviction as HLS players expect.
        int first = s.segs.isEmpty() ? s.next : s.segs.get(0).n;
        // TARGETDURATION must cover the longest segment: durations up to 6.006 with target 4 give
        // ceil(6.006) = 7.
        double maxDur = Math.max(s.target, 1);
        for (Seg x : s.segs) maxDur = Math.max(maxDur, x.dur);
        StringBuilder out = new StringBuilder()
            .append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append((int) Math.ceil(maxDur))
            .append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append("\n");
        for (Seg x : s.segs) {
            if (x.disc) out.append("#EXT-X-DISCONTINUITY\n");
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            out.append("#EXTINF:").append(String.format(Locale.US, "%.3f", x.dur)).append(",\n")
               .append(x.n).append(".ts\n");
        }
        s.playlist = out.toString();
    }
}
