/*
 * Serves one file that is still being written while reporting the final size it was given, so a
 * reader sees the full length from the start. The check method lets only the empty path (the root
 * folder) or the configured name through, and only while the file exists on disk. The open method
 * rejects offsets outside 0 to total and refuses reads that start too far past what has been
 * written so far. The returned stream polls the file's length and waits for more bytes, failing if
 * the file disappears or stops growing for the stall period.
 */
package com.mivilia.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Sirve un único fichero que todavía se está escribiendo, anunciando desde el
 * principio su tamaño total.
 */
public class GrowingFileBackend implements Backend {

    /** Cuánto puede adelantarse una lectura a lo ya escrito: 12 MB. */
    public static final long FAR_AHEAD = 12L * 1024 * 1024;

    /** Tiempo sin crecer tras el que una lectura falla. */
    public static final long STALL_MS = 60_000L;

    /**
     * Pause between length checks while a read waits for data.
     */
    private static final long POLL_MS = 100L;

    private final File file;
    private final long total;
    private final long farAhead, stallMs;
    private final String name;

    public GrowingFileBackend(String path, long total, String name) {
        this(path, total, name, FAR_AHEAD, STALL_MS);
    }

    /** Ventana de adelanto y plazo de espera configurables. */
    public GrowingFileBackend(String path, long total, String name, long far, long stall) {
        this.file = new File(path);
        this.total = total;
        // A null or empty name falls back to "video.mp4"; callers must then use exactly this name
        // as the path.
        this.name = name == null || name.isEmpty() ? "video.mp4" : name;
        this.farAhead = far;
        this.stallMs = stall;
    }

    private void check(String path) throws FileNotFoundException {
        // Only two paths exist: the empty path, which is the root folder, and the file's own name;
        // anything else is not found.
        if (!path.equals(name) && !path.isEmpty()) throw new FileNotFoundException(path);
        if (!file.exists()) throw new FileNotFoundException(path);
    }

    @Override public List<Entry> list(String path) throws IOException {
        check(path);
        List<Entry> out = new ArrayList<>();
        // The declared total is reported here, not the current length on disk.
        out.add(new Entry(name, false, total, file.lastModified()));
        return out;
    }

    @Override public Entry stat(String path) throws IOException {
        check(path);
        if (path.isEmpty()) return new Entry("", true, 0, file.lastModified());
        return new Entry(name, false, total, file.lastModified());
    }

    @Override public InputStream open(String path, long offset) throws IOException {
        check(path);
        // An offset equal to total is also rejected: with total 100, offset 100 gives
        // FileNotFoundException.
        if (offset < 0 || offset >= total) throw new FileNotFoundException(path);
        // Example: with 5 MB written and the default 12 MB window, offsets up to 17 MB open and
        // wait for data, while 18 MB throws NotYetException.
        if (offset > file.length() + farAhead) throw new NotYetException("not yet");
        return new Growing(file, offset, total, stallMs);
    }

    /**
     * Lectura que espera a que el fichero crezca; falla si deja de crecer
     * durante stallMs o si desaparece.
     */
    private static final class Growing extends InputStream {
        private final File file;
        private final long total;
        private final long stallMs;
        private RandomAccessFile in;
        /**
         * Next byte to return; every read seeks here, so the RandomAccessFile pointer is never
         * relied on between calls.
         */
        private long pos;

        Growing(File file, long offset, long total, long stallMs) throws IOException {
            this.file = file;
            this.total = total;
            this.stallMs = stallMs;
            this.pos = offset;
            this.in = new RandomAccessFile(file, "r");
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            // The array read returns only a positive count, -1 or an exception, so n <= 0 here
            // means end of stream.
            return n <= 0 ? -1 : (one[0] & 0xFF);
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (pos >= total) return -1;
            long deadline = System.currentTimeMillis() + stallMs;
            // Starts at -1 so the first loop pass always sets a new deadline from the current
            // length.
            long lastLen = -1;
            while (true) {
                if (!file.exists()) throw new IOException("removed");
                long have = file.length();
                if (have > pos) {
                    in.seek(pos);
                    // The length is capped by what is on disk and by total: pos 90, have 200,
                    // total 100, len 64 gives min(64, 110, 10) = 10 bytes.
                    int n = in.read(b, off, (int) Math.min(len, Math.min(have - pos, total - pos)));
                    // A read that gets nothing falls through to the wait below rather than
                    // returning 0.
                    if (n > 0) { pos += n; return n; }
                }
                // El plazo se renueva cada vez que el fichero crece.
                if (have != lastLen) { lastLen = have; deadline = System.currentTimeMillis() + stallMs; }
                // Only reached after stallMs with no change in length; any growth pushes the
                // deadline back.
                if (System.currentTimeMillis() > deadline) throw new IOException("stalled");
                try { Thread.sleep(POLL_MS); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("interrupted"); }
            }
        }

        /** Avanza sin leer, sin pasar del total. */
        @Override public long skip(long n) {
            if (n <= 0) return 0;
            // Does not look at the file on disk: pos may move past what is written, and the next
            // read waits there; capping at total - pos keeps pos at or below total.
            long k = Math.min(n, total - pos);
            pos += k;
            return k;
        }

        @Override public void close() throws IOException {
            // Setting the field to null makes a second close do nothing.
            if (in != null) { in.close(); in = null; }
        }
    }
}
