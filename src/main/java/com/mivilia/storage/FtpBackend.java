package com.mivilia.storage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * FTP / FTPS (TLS explícito) sobre Commons-Net. Cada operación abre su propia
 * conexión. En FTPS se valida el certificado del servidor y su nombre con los
 * del sistema.
 */
public class FtpBackend implements Backend {

    private final String host, user, pass, root;
    private final int port;
    private final boolean secure;

    public FtpBackend(String host, int port, boolean secure, String path, String user, String pass) {
        this.host = host;
        // A port of 0 or below falls back to 21.
        this.port = port > 0 ? port : 21;
        this.secure = secure;
        // Leading and trailing slashes are removed, so "/media/" becomes "media".
        this.root = path == null ? "" : path.replaceAll("^/+|/+$", "");
        boolean anon = user == null || user.isEmpty();
        this.user = anon ? "anonymous" : user;
        // With no user, an anonymous login is used with a fixed address as the password.
        this.pass = anon ? "mivilia@localhost" : (pass == null ? "" : pass);
    }

    private String abs(String path) {
        // Example: root "media" and path "\films\a.mkv/" give "/media/films/a.mkv". An empty root
        // and an empty path give "/".
        String p = path == null ? "" : path.replace("\\", "/").replaceAll("^/+|/+$", "");
        String full = root.isEmpty() ? p : (p.isEmpty() ? root : root + "/" + p);
        return "/" + full;
    }

    private FTPClient connect() throws IOException {
        // The false argument selects explicit TLS: the session starts plain and is upgraded after
        // connecting.
        FTPClient c = secure ? new FTPSClient("TLS", false) : new FTPClient();
        if (c instanceof FTPSClient) {
            ((FTPSClient) c).setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
            ((FTPSClient) c).setEndpointCheckingEnabled(true);
        }
        c.setConnectTimeout(10000);
        // Plazo para cada respuesta del canal de control.
        c.setDefaultTimeout(25000);
        // Nombres en UTF-8 cuando el servidor lo admite.
        c.setControlEncoding("UTF-8");
        c.setAutodetectUTF8(true);
        try {
            c.connect(host, port);
            // The greeting must be a 2xx reply. Anything else counts as an unreachable server.
            if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
                throw new UnreachableException("respuesta " + c.getReplyCode(), null);
            }
            if (secure) {
                ((FTPSClient) c).execPBSZ(0);
                ((FTPSClient) c).execPROT("P");  // canal de datos cifrado también
            }
            if (!c.login(user, pass)) throw new AuthException("login");
            // Modo pasivo: el cliente abre la conexión de datos.
            c.enterLocalPassiveMode();
            // Binary mode makes sizes and restart offsets count the file's real bytes.
            c.setFileType(FTP.BINARY_FILE_TYPE);
            // Socket and data timeouts are set after connect, once the connection exists.
            c.setSoTimeout(30000);
            c.setDataTimeout(Duration.ofSeconds(30));
            return c;
        } catch (Exception e) {
            // The connection is closed on any failure, so a failed connect leaves no open socket.
            quietClose(c);
            throw map(e);
        }
    }

    private static void quietClose(FTPClient c) {
        try { if (c.isConnected()) { try { c.logout(); } catch (Exception ignore) {} c.disconnect(); } } catch (Exception ignore) {}
    }

    private static IOException map(Exception e) {
        // Exceptions that are already classified pass through unchanged, so rethrowing them inside
        // list or stat keeps their type.
        if (e instanceof AuthException || e instanceof UnreachableException || e instanceof FileNotFoundException) {
            return (IOException) e;
        }
        if (e instanceof UnknownHostException || e instanceof ConnectException
            || e instanceof NoRouteToHostException || e instanceof SocketTimeoutException) {
            // Network failures before any reply become UnreachableException, which codeOf reports
            // as "unreachable".
            return new UnreachableException(String.valueOf(e.getMessage()), e);
        }
        if (e instanceof SSLException) {
            return new UnreachableException("tls: " + e.getMessage(), e);
        }
        return e instanceof IOException ? (IOException) e : new IOException(e);
    }

    /** Respuesta negativa del servidor en un comando concreto. */
    private static IOException reply(FTPClient c, String what) {
        int code = c.getReplyCode();
        // Not logged in, or the server still asking for credentials, is reported as an auth error.
        if (code == FTPReply.NOT_LOGGED_IN || code == FTPReply.NEED_ACCOUNT_FOR_STORING_FILES
            || code == FTPReply.NEED_PASSWORD || code == FTPReply.NEED_ACCOUNT) return new AuthException(what);
        // These are treated as a missing file or folder.
        if (code == FTPReply.FILE_UNAVAILABLE || code == FTPReply.FILE_ACTION_NOT_TAKEN
            || code == FTPReply.FILE_NAME_NOT_ALLOWED) return new FileNotFoundException(what);
        return new IOException(what + " (" + code + ")");
    }

    private static Entry fromFile(FTPFile f) {
        boolean dir = f.isDirectory();
        long ms = f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis();
        // Folders report size 0, and negative sizes from the server are clamped to 0. A missing
        // timestamp gives 0.
        return new Entry(f.getName(), dir, dir ? 0 : Math.max(0, f.getSize()), ms);
    }

    @Override
    public List<Entry> list(String path) throws IOException {
        FTPClient c = connect();
        try {
            String dir = abs(path);
            // Se prueba MLSD y, si no sirve, LIST.
            FTPFile[] files = null;
            // MLSD is tried only when MLST is advertised. Any failure falls through to LIST.
            if (c.hasFeature("MLST")) {
                try { files = c.mlistDir(dir); } catch (IOException ignore) {}
            }
            // A non-null array with a negative reply code still triggers the LIST retry.
            if (files == null || !FTPReply.isPositiveCompletion(c.getReplyCode())) {
                files = c.listFiles(dir);
            }
            if (files == null || !FTPReply.isPositiveCompletion(c.getReplyCode())) {
                throw reply(c, path);
            }
            List<Entry> out = new ArrayList<>();
            for (FTPFile f : files) {
                if (f == null || f.getName() == null) continue;
                String name = f.getName();
                int slash = name.lastIndexOf('/');  // algunos servidores devuelven rutas
                if (slash >= 0) name = name.substring(slash + 1);
                if (name.isEmpty() || name.equals(".") || name.equals("..")) continue;
                // Enlaces simbólicos: solo los que apuntan a carpetas.
                if (f.isSymbolicLink() && !f.isDirectory()) continue;
                Entry e = fromFile(f);
                // The entry is rebuilt so it carries the trimmed name rather than the server's
                // path.
                out.add(new Entry(name, e.dir, e.size, e.modified));
            }
            // Vacío puede ser carpeta sin nada o ruta inexistente: se
            // comprueba entrando.
            if (out.isEmpty() && !c.changeWorkingDirectory(dir)) {
                throw new FileNotFoundException(path);
            }
            return out;
        } catch (Exception e) {
            throw map(e);
        } finally { quietClose(c); }
    }

    @Override
    public Entry stat(String path) throws IOException {
        // Same normalization as abs, so the path "/" is treated as the root.
        String p = path == null ? "" : path.replace("\\", "/").replaceAll("^/+|/+$", "");
        FTPClient c = connect();
        try {
            if (p.isEmpty()) {  // la raíz: ¿existe esa carpeta?
                // The root is stat'ed by entering it. It always reports as a folder with no date.
                if (!c.changeWorkingDirectory(abs(""))) throw reply(c, path);
                return new Entry("", true, 0, 0);
            }
            // Example: "films/a.mkv" gives the name "a.mkv" and the parent "films".
            String name = p.substring(p.lastIndexOf('/') + 1);
            // MLST si el servidor lo tiene.
            FTPFile one = null;
            try { if (c.hasFeature("MLST")) one = c.mlistFile(abs(p)); } catch (IOException ignore) {}
            if (one != null) {
                Entry e = fromFile(one);
                return new Entry(name, e.dir, e.size, e.modified);
            }
            // Si no, se busca la entrada en el listado del padre.
            String parent = p.contains("/") ? p.substring(0, p.lastIndexOf('/')) : "";
            FTPFile[] sib = c.listFiles(abs(parent));
            if (sib != null) {
                for (FTPFile f : sib) {
                    // Only an exact name match counts, after trimming a server's path as list does.
                    if (f != null && f.getName() != null
                            && name.equals(f.getName().substring(f.getName().lastIndexOf('/') + 1))) {
                        Entry e = fromFile(f);
                        return new Entry(name, e.dir, e.size, e.modified);
                    }
                }
            }
            throw new FileNotFoundException(path);
        } catch (Exception e) {
            throw map(e);
        } finally { quietClose(c); }
    }

    @Override
    public InputStream open(String path, long offset) throws IOException {
        FTPClient c = connect();
        try {
            // REST con el desplazamiento en bytes.
            if (offset > 0) c.setRestartOffset(offset);
            InputStream in = c.retrieveFileStream(abs(path));
            // A null stream means the server refused RETR. The reply code decides which exception
            // is thrown.
            if (in == null) { IOException err = reply(c, path); quietClose(c); throw err; }
            // The connection belongs to this stream alone. Closing the stream aborts the transfer
            // and drops the connection instead of finishing the pending command.
            return new InputStream() {
                @Override public int read() throws IOException { return in.read(); }
                @Override public int read(byte[] b, int o, int l) throws IOException { return in.read(b, o, l); }
                @Override public int available() throws IOException { return in.available(); }

                /** Cierra el flujo de datos, aborta la transferencia y cierra la conexión. */
                @Override public void close() throws IOException {
                    try { in.close(); } catch (IOException ignore) {}
                    try { c.abort(); } catch (Exception ignore) {}
                    quietClose(c);
                }
            };
        } catch (Exception e) {
            quietClose(c);
            throw map(e);
        }
    }
}
