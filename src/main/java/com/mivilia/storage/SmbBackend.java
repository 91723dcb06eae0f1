/*
 * Exposes an SMB share through the Backend interface using jcifs: the constructor builds one CIFS
 * context with credentials and a root URL, and every operation resolves its relative path against
 * that root through at(). list, stat and open route every failure through map, so callers see
 * FileNotFoundException, AuthException, UnreachableException or a plain IOException. list and stat
 * close each SmbFile they open before returning, while open hands its SmbFile to the returned
 * stream, whose close() releases it.
 */
package com.mivilia.storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbBackend implements Backend {

    /**
     * Shared by every SmbFile this backend creates, so all of them use the same timeouts and
     * credentials.
     */
    private final CIFSContext context;
    private final String root; // smb://server/share/path/

    /**
     * Any failure while building the context surfaces as IllegalStateException, not IOException.
     */
    public SmbBackend(String host, String share, String path,
                      String domain, String user, String password) {
        try {
            Properties props = new Properties();
            // Timeouts de conexión, respuesta y socket en milisegundos.
            props.setProperty("jcifs.smb.client.connTimeout", "10000");
            props.setProperty("jcifs.smb.client.responseTimeout", "20000");
            props.setProperty("jcifs.smb.client.soTimeout", "25000");
            // DFS desactivado.
            props.setProperty("jcifs.smb.client.dfs.disabled", "true");
            CIFSContext base = new BaseContext(new PropertyConfiguration(props));
            // A null or empty user selects guest authentication; otherwise a null domain or
            // password becomes an empty string.
            if (user != null && !user.isEmpty()) {
                context = base.withCredentials(new NtlmPasswordAuthenticator(
                        domain == null ? "" : domain, user,
                        password == null ? "" : password));
            } else {
                context = base.withCredentials(new NtlmPasswordAuthenticator(
                        NtlmPasswordAuthenticator.AuthenticationType.GUEST));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StringBuilder r = new StringBuilder("smb://")
                .append(host).append('/').append(share).append('/');
        if (path != null && !path.isEmpty()) {
            // The regex trims only leading and trailing slashes, so inner separators in the path
            // are kept.
            r.append(path.replaceAll("^/+|/+$", "")).append('/');
        }
        this.root = r.toString();
    }

    /**
     * Backslashes become forward slashes, and the directory form gets a trailing slash: "a\\b"
     * with asDir yields root + "a/b/", while an empty path yields the root itself.
     */
    private SmbFile at(String path, boolean asDir) throws IOException {
        String p = path.isEmpty() ? "" : path.replace("\\", "/");
        String suffix = (asDir && !p.isEmpty()) ? "/" : "";
        return new SmbFile(root + p + suffix, context);
    }

    /**
     * Traduce los errores de jcifs a los tipos del backend: no-existe,
     * no-accesible y error de autenticación. El resto se queda como
     * IOException genérica.
     */
    private static IOException map(Exception e) {
        if (e instanceof SmbAuthException) {
            return new AuthException(e.getMessage());
        }
        if (e instanceof FileNotFoundException) {
            return (FileNotFoundException) e;
        }
        // The socket-level cause is checked first, so a network failure is reported as unreachable
        // even when an NT status is also present.
        if (e instanceof SmbException) {
            SmbException se = (SmbException) e;
            // String.valueOf turns a null message into "null", so the contains() checks below
            // cannot throw.
            String m = String.valueOf(se.getMessage());
            Throwable cause = se.getCause();
            if (cause instanceof UnknownHostException
                    || cause instanceof ConnectException
                    || cause instanceof NoRouteToHostException
                    || cause instanceof SocketTimeoutException) {
                return new UnreachableException(m, se);
            }
            int status = se.getNtStatus();
            if (status == NtStatus.NT_STATUS_BAD_NETWORK_NAME
                    || status == NtStatus.NT_STATUS_OBJECT_NAME_NOT_FOUND
                    || status == NtStatus.NT_STATUS_OBJECT_PATH_NOT_FOUND) {
                return new FileNotFoundException(m);
            }
            if (status == NtStatus.NT_STATUS_LOGON_FAILURE
                    || status == NtStatus.NT_STATUS_ACCOUNT_RESTRICTION
                    || status == NtStatus.NT_STATUS_ACCESS_DENIED
                    || status == NtStatus.NT_STATUS_LOGON_TYPE_NOT_GRANTED
                    || status == NtStatus.NT_STATUS_INVALID_WORKSTATION) {
                return new AuthException(m);
            }
            // Message text is the last fallback when neither the cause nor the NT status matched.
            if (m.contains("Failed to connect")
                    || m.contains("timed out")
                    || m.contains("Unable to find")) {
                return new UnreachableException(m, se);
            }
        }
        // Errores de conexión lanzados directamente, sin envolver en un
        // SmbException.
        if (e instanceof UnknownHostException
                || e instanceof ConnectException
                || e instanceof SocketTimeoutException) {
            return new UnreachableException(String.valueOf(e.getMessage()), e);
        }
        // Any other IOException passes through unchanged; non-IO exceptions are wrapped.
        return e instanceof IOException ? (IOException) e : new IOException(e);
    }

    @Override
    public List<Entry> list(String path) throws IOException {
        // Se materializa la lista y se cierra cada SmbFile hijo antes de
        // soltarla, para no dejar handles abiertos en el servidor.
        try (SmbFile dir = at(path, true)) {
            // A path that exists but is a file is also reported as not found.
            if (!dir.isDirectory()) {
                throw new FileNotFoundException(path);
            }
            SmbFile[] kids = dir.listFiles();
            List<Entry> out = new ArrayList<>();
            if (kids == null) {
                return out;
            }
            for (SmbFile k : kids) {
                try {
                    String name = k.getName();
                    // A trailing slash in the name marks a directory without asking the server; it
                    // is stripped before filtering and before building the Entry.
                    boolean isDir = name.endsWith("/") || k.isDirectory();
                    if (name.endsWith("/")) {
                        name = name.substring(0, name.length() - 1);
                    }
                    // Se dejan fuera los nombres vacíos y los que empiezan o
                    // terminan en "$" (recursos ocultos o administrativos).
                    if (name.isEmpty() || name.startsWith("$")
                            || name.endsWith("$")) {
                        continue;
                    }
                    // Directories always report length 0.
                    out.add(new Entry(name, isDir, isDir ? 0 : k.length(),
                            k.getLastModified()));
                } finally {
                    // Runs for skipped names and on failures too, so no child handle is left open.
                    k.close();
                }
            }
            return out;
        } catch (Exception e) {
            // The FileNotFoundException thrown above also goes through map and is returned as-is.
            throw map(e);
        }
    }

    @Override
    public Entry stat(String path) throws IOException {
        try {
            SmbFile f = at(path, false);
            try {
                if (!f.exists()) {
                    throw new FileNotFoundException(path);
                }
                boolean dir = f.isDirectory();
                // The name is the text after the last forward slash: "a/b/c.txt" gives "c.txt",
                // and the empty root path gives "".
                String name = path.isEmpty() ? "" : path.substring(path.lastIndexOf('/') + 1);
                return new Entry(name, dir, dir ? 0 : f.length(), f.getLastModified());
            } finally {
                f.close();
            }
        } catch (Exception e) {
            throw map(e);
        }
    }

    @Override
    public InputStream open(String path, long offset) throws IOException {
        try {
            // El desplazamiento inicial se hace con skip() sobre un stream
            // secuencial.
            SmbFile f = at(path, false);
            // A failed open or skip closes what it opened, so no server handle stays open.
            InputStream in;
            try { in = f.getInputStream(); } catch (Exception e) { f.close(); throw e; }
            // skip() may move less than asked, so the loop repeats: with offset 100, skips of 60
            // then 40 end at 100. It stops when skip returns 0 or less, so an offset past the end
            // gives a stream at end of file, with no error.
            long skipped = 0;
            try {
                while (skipped < offset) {
                    long n = in.skip(offset - skipped);
                    if (n <= 0) break;
                    skipped += n;
                }
            } catch (Exception e) { try { in.close(); } finally { f.close(); } throw e; }
            // El cierre se propaga también al SmbFile, no solo al stream.
            return new InputStream() {
                @Override public int read() throws IOException { return in.read(); }
                @Override public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, len); }
                @Override public int available() throws IOException { return in.available(); }
                @Override public void close() throws IOException {
                    try { in.close(); } finally { f.close(); }
                }
            };
        } catch (Exception e) {
            throw map(e);
        }
    }

}
