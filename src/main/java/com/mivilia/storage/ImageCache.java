package com.mivilia.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Caché en disco de imágenes http(s): cada URL se descarga una vez, con el
 * User-Agent dado, y después se sirve desde cacheDir.
 */
public class ImageCache {

    private static final int MAX_BYTES = 16 * 1024 * 1024;

    private final File dir;
    private final String userAgent;

    public ImageCache(File cacheDir, String userAgent) {
        this.dir = new File(cacheDir, "images");
        this.userAgent = userAgent;
        dir.mkdirs();
    }

    /** Fichero en caché de la imagen, descargándola si aún no está. */
    public synchronized File get(String url) throws IOException {
        if (url == null || !url.matches("(?i)^https?://.+")) throw new FileNotFoundException("bad_url");
        File f = new File(dir, key(url));
        if (f.isFile()) return f;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
        try {
            int code = c.getResponseCode();
            if (code == 404 || code == 410) throw new FileNotFoundException(url);
            if (code != 200) throw new IOException("http " + code);
            // Written aside and renamed, so a broken download never looks cached.
            File part = new File(dir, f.getName() + ".part");
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                long got = 0;
                int n;
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                    if ((got += n) > MAX_BYTES) throw new IOException("too_big");
                }
            } catch (IOException e) {
                part.delete();
                throw e;
            }
            if (!part.renameTo(f)) throw new IOException("rename");
            return f;
        } finally {
            c.disconnect();
        }
    }

    private static String key(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bytes ocupados. */
    public synchronized long size() {
        long total = 0;
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) total += k.length();
        return total;
    }

    public synchronized void clear() {
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) k.delete();
    }
}
