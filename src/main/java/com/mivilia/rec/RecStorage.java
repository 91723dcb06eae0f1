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

/** Dónde viven los bytes de un volumen: una carpeta normal (Files) o un
 * árbol SAF (SafStorage). Los ficheros se nombran sin rutas. */
public interface RecStorage {

    /** Tamaño en bytes; -1 si no existe. */
    long size(String name);

    InputStream openRead(String name, long offset) throws IOException;

    /** Escribe añadiendo al final (crea el fichero si falta). */
    OutputStream openWrite(String name) throws IOException;

    boolean delete(String name);

    boolean writable();

    /** Bytes libres; -1 si no se sabe. */
    long free();

    /** Fichero normal detrás del nombre; null si no lo hay (SAF). */
    File file(String name);

    /** Nombres de los ficheros del volumen. */
    List<String> names();

    /* ---- carpeta del sistema de ficheros ---- */

    class Files implements RecStorage {
        private final File root;

        public Files(File root) { this.root = root; }

        @Override public long size(String name) {
            File f = new File(root, name);
            return f.isFile() ? f.length() : -1;
        }

        @Override public InputStream openRead(String name, long offset) throws IOException {
            File f = new File(root, name);
            if (!f.isFile()) throw new FileNotFoundException(name);
            FileInputStream in = new FileInputStream(f);
            // The channel position jumps straight to the offset.
            in.getChannel().position(offset);
            return in;
        }

        @Override public OutputStream openWrite(String name) throws IOException {
            root.mkdirs();
            return new FileOutputStream(new File(root, name), true);
        }

        @Override public boolean delete(String name) { return new File(root, name).delete(); }

        @Override public boolean writable() {
            return (root.isDirectory() || root.mkdirs()) && root.canWrite();
        }

        @Override public long free() {
            // getUsableSpace gives 0 for a folder that does not exist, which means unknown.
            long f = root.getUsableSpace();
            return f > 0 ? f : -1;
        }

        @Override public File file(String name) {
            File f = new File(root, name);
            return f.isFile() ? f : null;
        }

        @Override public List<String> names() {
            List<String> out = new ArrayList<>();
            File[] kids = root.listFiles();
            if (kids != null) for (File k : kids) if (k.isFile()) out.add(k.getName());
            return out;
        }
    }
}
