package com.mivilia.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Un origen de ficheros que StorageServer sirve bajo un token. Las rutas son
 * relativas a la raíz del origen; "" es la raíz.
 */
public interface Backend {

    List<Entry> list(String path) throws IOException;

    Entry stat(String path) throws IOException;

    /** Bytes del fichero desde offset. */
    InputStream open(String path, long offset) throws IOException;

    /** Una entrada de carpeta; modified en ms (0 si no se sabe). */
    final class Entry {
        public final String name;
        public final boolean dir;
        public final long size;
        public final long modified;

        public Entry(String name, boolean dir, long size, long modified) {
            this.name = name;
            this.dir = dir;
            this.size = size;
            this.modified = modified;
        }
    }

    /** Credenciales rechazadas. */
    class AuthException extends IOException {
        public AuthException(String message) { super(message); }
    }

    /** El servidor no responde o no se llega a él. */
    class UnreachableException extends IOException {
        public UnreachableException(String message, Throwable cause) { super(message, cause); }
    }

    /** Los bytes pedidos aún no existen (fichero que crece). */
    class NotYetException extends IOException {
        public NotYetException(String message) { super(message); }
    }
}
