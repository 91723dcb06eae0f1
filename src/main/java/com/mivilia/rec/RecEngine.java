/*
 * Records one URL into an output stream, either as a continuous byte stream or as an HLS playlist
 * of MPEG-TS segments. record opens the URL through open, which follows redirects itself, and
 * peeks at the response with looksHls. An HLS response goes to hls, which polls the media playlist
 * and appends new segments in sequence order. Anything else goes to raw, which copies bytes and
 * reconnects after drops. Every write passes through Sink, which adds to the shared Result byte
 * count and reports progress. Failures end up as short codes in Result instead of exceptions, and
 * both loops stop when the stop flag is set or endAtMs passes.
 */
package com.mivilia.rec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Motor de captura: flujo directo o HLS (MPEG-TS), byte a byte. */
public class RecEngine {

  /**
   * Called after each successful write with the running total, on the recording thread.
   */
  public interface Progress {
    /** total de bytes escritos hasta ahora. */
    void bytes(long total);
  }

  /**
   * An empty error means no failure was recorded; bytes may be non-zero even when error is set.
   */
  public static class Result {
    public long bytes; // total escrito
    public String error = "";   // unreachable|stalled|encrypted|unsupported|storage|bad_url
    public String detail = "";  // detalle para el log
  }

  /**
   * Counts consecutive failed playlist refreshes; any successful refresh resets the count.
   */
  private static final int PL_RETRIES = 6;
  /**
   * A live HLS recording that writes no segment for this long ends with "stalled".
   */
  public static final long STALL_MS = 90_000L;
  /**
   * 48 MiB (50,331,648 bytes); a larger segment is dropped rather than written.
   */
  private static final int MAX_SEGMENT = 48 * 1024 * 1024;

  private final String userAgent;
  private final int connectMs, readMs;
  private final long reconnectMs;

  public RecEngine(String userAgent) {
    // Defaults are a 10 s connect timeout, a 20 s read timeout and a 2 s pause before each raw
    // reconnect.
    this(userAgent, 10_000, 20_000, 2_000L);
  }

  public RecEngine(String userAgent, int connectMs, int readMs, long reconnectMs) {
    this.userAgent = userAgent;
    this.connectMs = connectMs;
    this.readMs = readMs;
    this.reconnectMs = reconnectMs;
  }

  /** Graba a un OutputStream. */
  public Result record(String url, OutputStream os, long endAtMs, AtomicBoolean stop, Progress progress) {
    Result r = new Result();
    // Only absolute http or https URLs pass, case-insensitively; anything else returns at once,
    // without a connection.
    if (url == null || !url.matches("(?i)^https?://.+")) { r.error = "bad_url"; return r; }
    try {
      Sink sink = new Sink(os, progress, r);
      HttpURLConnection c = null;
      try {
        c = open(url);
        // Buffered so that looksHls can mark, peek and reset without losing bytes that raw must
        // still write.
        BufferedInputStream in = new BufferedInputStream(c.getInputStream(), 16 * 1024);
        if (looksHls(url, c.getContentType(), in)) {
          String text = readText(in);
          c.disconnect();
          // c is the connection to the final URL after redirects, so relative segment URIs resolve
          // against where the playlist was really served.
          hls(c.getURL().toString(), text, endAtMs, stop, sink, r);
        } else {
          raw(url, in, c, endAtMs, stop, sink, r);
        }
      } finally {
        if (c != null) c.disconnect();
      }
    } catch (SocketTimeoutException e) {
      // A timeout or IO error becomes "unreachable" only if nothing was written and no code is set
      // yet, so a "storage" code already set by Sink is kept.
      if (r.error.isEmpty() && r.bytes == 0) { r.error = "unreachable"; r.detail = "timeout"; }
    } catch (IOException e) {
      if (r.error.isEmpty() && r.bytes == 0) { r.error = "unreachable"; r.detail = String.valueOf(e.getMessage()); }
    }
    return r;
  }

  /** Variante cómoda: graba a un File (añadiendo al final). */
  public Result record(String url, File out, long endAtMs, AtomicBoolean stop, Progress progress) {
    // Opens in append mode, so earlier file content stays and r.bytes counts only this run;
    // failures inside the other record are caught there, so this catch covers opening and closing
    // the file.
    try (OutputStream os = new FileOutputStream(out, true)) {
      return record(url, os, endAtMs, stop, progress);
    } catch (IOException e) {
      Result r = new Result();
      r.error = "storage";
      r.detail = String.valueOf(e.getMessage());
      return r;
    }
  }

  private static class Sink {
    final OutputStream os; final Progress progress; final Result r;
    Sink(OutputStream os, Progress progress, Result r) {
      this.os = os; this.progress = progress; this.r = r;
    }
    void write(byte[] b, int len) throws IOException {
      // A failed write is a storage error, not a network drop.
      try { os.write(b, 0, len); } catch (IOException e) { r.error = "storage"; r.detail = String.valueOf(e.getMessage()); throw e; }
      // Counted only after the write succeeds, so bytes never includes a failed chunk.
      r.bytes += len;
      if (progress != null) progress.bytes(r.bytes);
    }
  }

  // ---------------------------------------------------------------- HLS

  private void hls(String url, String text, long endAtMs, AtomicBoolean stop, Sink sink, Result r) throws IOException {
    Playlist pl = parse(text, url);
    String plUrl = url;
    if (pl.master) {
      // A master playlist with no usable variant URI cannot be followed.
      if (pl.bestVariant.isEmpty()) { r.error = "unsupported"; return; }
      plUrl = pl.bestVariant;
      pl = parse(fetchText(plUrl), plUrl);
    }
    // Sequence number of the last segment handled; anything at or below it is skipped on later
    // refreshes.
    long lastSeq = Long.MIN_VALUE;
    long idleSince = System.currentTimeMillis();
    int failures = 0;
    boolean first = true;
    while (!stop.get() && System.currentTimeMillis() < endAtMs) {
      if (pl.encrypted) { r.error = "encrypted"; return; }
      if (pl.map) { r.error = "unsupported"; r.detail = "fmp4"; return; } // solo MPEG-TS
      int n = pl.segs.size();
      if (first) {
        // empezar por la cola (o todo si ENDLIST = VOD).
        lastSeq = pl.endList ? pl.mediaSeq - 1 : pl.mediaSeq - 1 + Math.max(0, n - 3);
        first = false;
      }
      // descargar los segmentos nuevos EN ORDEN.
      for (int i = 0; i < n && !stop.get(); i++) {
        long seq = pl.mediaSeq + i;
        if (seq <= lastSeq) continue;
        if (System.currentTimeMillis() >= endAtMs) break;
        byte[] seg = fetchSegment(pl.segs.get(i), stop);
        // Advanced even when the fetch returned null, so a failed or oversized segment is skipped
        // for good, and because idleSince is not refreshed, repeated failures lead to "stalled".
        lastSeq = seq;
        if (seg != null) { sink.write(seg, seg.length); idleSince = System.currentTimeMillis(); }
      }
      if (pl.endList) return; // VOD completo
      if (System.currentTimeMillis() - idleSince > STALL_MS) { r.error = "stalled"; return; }
      // Waits half the target duration, clamped to 1 to 5 s: target 10 waits 5 s, target 4 waits 2
      // s.
      sleep((long) (Math.min(5, Math.max(1, pl.target / 2.0)) * 1000), stop, endAtMs);
      if (stop.get() || System.currentTimeMillis() >= endAtMs) return;
      try {
        // If a refresh fails, the old playlist stays, and the next pass writes nothing because all
        // its sequences are already at or below lastSeq.
        pl = parse(fetchText(plUrl), plUrl);
        failures = 0;
      } catch (IOException e) {
        failures++;
        if (failures >= PL_RETRIES) {
          r.error = r.bytes > 0 ? "stalled" : "unreachable";
          r.detail = String.valueOf(e.getMessage());
          return;
        }
      }
    }
  }

  /**
   * Un segmento: hasta 3 intentos. Devuelve null si falla o si supera
   * MAX_SEGMENT.
   */
  byte[] fetchSegment(String url, AtomicBoolean stop) {
    // Only IOExceptions are retried, after a 300 ms pause; an oversized body returns null without
    // a retry, and an interrupt restores the flag and returns null.
    int attempt = 0;
    while (attempt < 3 && !stop.get()) {
      HttpURLConnection c = null;
      try {
        c = open(url);
        try (InputStream in = c.getInputStream()) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream(256 * 1024);
          byte[] buf = new byte[32768];
          int k;
          while ((k = in.read(buf)) >= 0) {
            bo.write(buf, 0, k);
            // Checked after each chunk, so the buffer can pass the limit by up to 32 KiB before
            // giving up.
            if (bo.size() > MAX_SEGMENT) return null;
          }
          return bo.toByteArray();
        }
      } catch (IOException e) {
        attempt++;
        try { Thread.sleep(300); } catch (InterruptedException e2) { Thread.currentThread().interrupt(); return null; }
      } finally {
        if (c != null) c.disconnect();
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- RAW

  private void raw(String url, BufferedInputStream first, HttpURLConnection firstConn,
                   long endAtMs, AtomicBoolean stop, Sink sink, Result r) throws IOException {
    // These start as the connection that record opened and are replaced on each reconnect.
    InputStream in = first;
    HttpURLConnection conn = firstConn;
    int attempt = 0;
    byte[] buf = new byte[64 * 1024];
    try {
      while (!stop.get() && System.currentTimeMillis() < endAtMs) {
        // Used to tell whether this pass wrote anything, which decides whether attempt resets.
        long before = r.bytes;
        try {
          int k;
          // End of stream also leaves this loop and is handled like a drop, by reconnecting.
          while (!stop.get() && System.currentTimeMillis() < endAtMs && (k = in.read(buf)) >= 0) {
            sink.write(buf, k);
          }
        } catch (SocketTimeoutException e) {
          // sin bytes en ReadTimeout: se trata como caída => reconectar.
        } catch (IOException e) {
          // caída: reconectar. A failed write to the output (storage) ends the run instead.
          if (!r.error.isEmpty()) throw e;
        }
        if (stop.get() || System.currentTimeMillis() >= endAtMs) return;
        // attempt counts consecutive passes with no new bytes; after 8 of them the recording ends.
        if (r.bytes > before) { attempt = 0; } else { attempt++; }
        if (attempt >= 8) {
          r.error = r.bytes > 0 ? "stalled" : "unreachable";
          return;
        }
        // The old stream and connection are released before a new one is opened.
        try { in.close(); } catch (IOException ignored) {}
        if (conn != null) conn.disconnect();
        sleep(reconnectMs, stop, endAtMs);
        if (stop.get() || System.currentTimeMillis() >= endAtMs) return;
        try {
          conn = open(url);
          in = new BufferedInputStream(conn.getInputStream(), 16 * 1024);
        } catch (IOException e) {
          attempt++;
          conn = null;
          in = new ByteArrayInputStream(new byte[0]);
          if (attempt >= 8) { r.error = r.bytes > 0 ? "stalled" : "unreachable"; r.detail = String.valueOf(e.getMessage()); return; }
        }
      }
    } finally {
      // A reopened stream and connection are closed here too; the caller only knows the first.
      try { in.close(); } catch (IOException ignored) {}
      if (conn != null) conn.disconnect();
    }
  }

  // ------------------------------------------------------------- http

  HttpURLConnection open(String url) throws IOException {
    // Follows at most 6 redirects, making a new connection with the same timeouts and headers for
    // each hop, and resolves Location against the current URL.
    int hop = 0;
    String cur = url;
    while (hop < 6) {
      HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
      c.setConnectTimeout(connectMs);
      c.setReadTimeout(readMs);
      // Following by hand also allows hops between http and https, which HttpURLConnection does
      // not follow by itself.
      c.setInstanceFollowRedirects(false);
      c.setRequestProperty("User-Agent", userAgent);
      c.setRequestProperty("Accept", "*/*");
      int code = c.getResponseCode();
      if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
        cur = resolve(cur, c.getHeaderField("Location"));
        c.disconnect();
        hop++;
        continue;
      }
      if (code < 200 || code >= 300) {
        c.disconnect();
        // A 3xx without Location also ends here; 404 becomes FileNotFoundException, which callers
        // still catch as IOException.
        throw code == 404 ? new FileNotFoundException("http 404") : new IOException("http " + code);
      }
      return c;
    }
    throw new IOException("redirects");
  }

  String fetchText(String url) throws IOException {
    HttpURLConnection c = open(url);
    try (InputStream in = new BufferedInputStream(c.getInputStream())) {
      return readText(in);
    } finally {
      c.disconnect();
    }
  }

  /**
   * Stops reading once the buffer passes 4 MiB, so very long text is cut off; bytes are decoded as
   * UTF-8.
   */
  private static String readText(InputStream in) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int k;
    while ((k = in.read(buf)) >= 0) {
      bo.write(buf, 0, k);
      if (bo.size() > 4 * 1024 * 1024) break;
    }
    return new String(bo.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Tests in order: a content type containing "mpegurl", a path before the query ending in
   * ".m3u8", and then the first seven bytes being "#EXTM3U".
   */
  private static boolean looksHls(String url, String contentType, BufferedInputStream in) throws IOException {
    String ct = contentType == null ? "" : contentType.toLowerCase();
    if (ct.contains("mpegurl")) return true;
    if (url.split("\\?")[0].toLowerCase().endsWith(".m3u8")) return true;
    in.mark(16);
    byte[] head = new byte[7];
    int n = 0, k;
    while (n < head.length && (k = in.read(head, n, head.length - n)) >= 0) n += k;
    in.reset();
    return n == 7 && new String(head, StandardCharsets.US_ASCII).equals("#EXTM3U");
  }

  static String resolve(String base, String ref) {
    try {
      return URI.create(base).resolve(ref.trim().replace(" ", "%20")).toString();
    } catch (Exception e) {
      return ref;
    }
  }

  // ---------------------------------------------------------------- parse

  static class Playlist {
    boolean master, endList, encrypted, map;
    long mediaSeq;
    /**
     * Used when the playlist has no TARGETDURATION tag, both for polling and as a fallback segment
     * duration.
     */
    double target = 4;
    List<String> segs = new ArrayList<>();
    /**
     * Parallel to segs: index i describes segs.get(i).
     */
    List<Double> durs = new ArrayList<>();
    List<Boolean> discs = new ArrayList<>(); // discontinuidad antes del ítem
    String bestVariant = "";
  }

  /**
   * Goes line by line: lines starting with # are tags, and other lines are URIs. A URI after
   * STREAM-INF is a variant candidate; otherwise it is a segment that takes the pending EXTINF
   * duration and discontinuity flag, which are then reset.
   */
  static Playlist parse(String text, String plUrl) {
    Playlist pl = new Playlist();
    long bestBw = -1, pendingBw = 0;
    boolean pendingVariant = false;
    double dur = 0;
    boolean disc = false;
    String[] lines = text.split("\r?\n");
    for (String raw : lines) {
      String l = raw.trim();
      if (l.isEmpty()) continue;
      if (l.startsWith("#")) {
        if (l.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
          // 22 is the length of the tag prefix, here and for TARGETDURATION below.
          pl.mediaSeq = parseLong(l.substring(22));
        } else if (l.startsWith("#EXT-X-TARGETDURATION:")) {
          pl.target = Math.max(1, parseLong(l.substring(22)));
        } else if (l.startsWith("#EXT-X-ENDLIST")) {
          pl.endList = true;
        } else if (l.startsWith("#EXT-X-KEY:") && !l.contains("METHOD=NONE")) {
          pl.encrypted = true;
        } else if (l.startsWith("#EXT-X-MAP:")) {
          pl.map = true;
        } else if (l.startsWith("#EXTINF:")) {
          try { dur = Double.parseDouble(l.substring(8).split(",")[0].trim()); } catch (NumberFormatException e) { dur = 0; }
        } else if (l.startsWith("#EXT-X-DISCONTINUITY") && !l.contains("SEQUENCE")) {
          disc = true;
        } else if (l.startsWith("#EXT-X-STREAM-INF:")) {
          pl.master = true;
          pendingVariant = true;
          pendingBw = 0;
          // Reads the digits after "BANDWIDTH="; for example "BANDWIDTH=1280000,RESOLUTION=..."
          // gives 1280000.
          int i = l.indexOf("BANDWIDTH=");
          if (i >= 0) {
            int j = i + 10, k = j;
            while (k < l.length() && Character.isDigit(l.charAt(k))) k++;
            pendingBw = parseLong(l.substring(j, k));
          }
        }
        continue;
      }
      if (pendingVariant) {
        pendingVariant = false;
        // A strict comparison keeps the earlier variant on a tie; a variant without BANDWIDTH has
        // 0, which beats only the initial -1.
        if (pendingBw > bestBw) {
          bestBw = pendingBw;
          pl.bestVariant = resolve(plUrl, l);
        }
      } else {
        pl.segs.add(resolve(plUrl, l));
        pl.durs.add(dur > 0 ? dur : pl.target);
        pl.discs.add(disc);
        dur = 0;
        disc = false;
      }
    }
    return pl;
  }

  /**
   * Parsed as a double, so "10.0" yields 10; any unparsable text yields 0, which the
   * TARGETDURATION branch raises to 1.
   */
  private static long parseLong(String s) {
    try { return (long) Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
  }

  /**
   * Sleeps in slices of at most 250 ms so that stop is noticed quickly, never past endAtMs, and
   * returns early, flag restored, on interrupt.
   */
  private static void sleep(long ms, AtomicBoolean stop, long endAtMs) {
    long until = Math.min(System.currentTimeMillis() + ms, endAtMs);
    while (!stop.get() && System.currentTimeMillis() < until) {
      try { Thread.sleep(Math.min(250, Math.max(1, until - System.currentTimeMillis()))); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
    }
  }
}
