package com.mivilia.storage;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * SFTP sobre JSch. Como en FtpBackend, cada operación abre su propia sesión y
 * los errores se traducen a los tipos del backend.
 */
public class SftpBackend implements Backend {

    private final String host, user, pass, root;
    private final int port;

    public SftpBackend(String host, int port, String path, String user, String pass) {
        this.host = host;
        // A port of 0 or below falls back to 22.
        this.port = port > 0 ? port : 22;
        this.root = path == null ? "" : path.replaceAll("^/+|/+$", "");
        this.user = user == null ? "" : user;
        this.pass = pass == null ? "" : pass;
    }

    /** Mismo esquema que FtpBackend.abs: raíz "media" y "a/b" dan "/media/a/b". */
    private String abs(String path) {
        String p = path == null ? "" : path.replace("\\", "/").replaceAll("^/+|/+$", "");
        String full = root.isEmpty() ? p : (p.isEmpty() ? root : root + "/" + p);
        return "/" + full;
    }

    private ChannelSftp connect() throws IOException {
        Session s = null;
        try {
            s = new JSch().getSession(user, host, port);
            s.setPassword(pass);
            // No hay known_hosts en el dispositivo: se acepta la clave del servidor.
            s.setConfig("StrictHostKeyChecking", "no");
            s.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            s.connect(10000);
            ChannelSftp ch = (ChannelSftp) s.openChannel("sftp");
            ch.connect(10000);
            return ch;
        } catch (Exception e) {
            if (s != null) s.disconnect();
            throw map(e);
        }
    }

    private static void quietClose(ChannelSftp ch) {
        try { Session s = ch.getSession(); ch.disconnect(); s.disconnect(); } catch (Exception ignore) {}
    }

    private static IOException map(Exception e) {
        if (e instanceof AuthException || e instanceof UnreachableException || e instanceof FileNotFoundException) {
            return (IOException) e;
        }
        if (e instanceof SftpException) {
            int id = ((SftpException) e).id;
            if (id == ChannelSftp.SSH_FX_NO_SUCH_FILE) return new FileNotFoundException(e.getMessage());
            if (id == ChannelSftp.SSH_FX_PERMISSION_DENIED) return new AuthException(e.getMessage());
            return new IOException(e.getMessage(), e);
        }
        Throwable cause = e instanceof JSchException && e.getCause() != null ? e.getCause() : e;
        if (cause instanceof UnknownHostException || cause instanceof ConnectException
            || cause instanceof NoRouteToHostException || cause instanceof SocketTimeoutException
            || String.valueOf(e.getMessage()).contains("timeout")) {
            return new UnreachableException(String.valueOf(e.getMessage()), e);
        }
        if (e instanceof JSchException && String.valueOf(e.getMessage()).startsWith("Auth")) {
            return new AuthException(e.getMessage());
        }
        return e instanceof IOException ? (IOException) e : new IOException(e);
    }

    private static Entry entry(String name, SftpATTRS a) {
        boolean dir = a.isDir();
        // mtime is in seconds.
        return new Entry(name, dir, dir ? 0 : Math.max(0, a.getSize()), a.getMTime() * 1000L);
    }

    @Override
    public List<Entry> list(String path) throws IOException {
        ChannelSftp ch = connect();
        try {
            List<Entry> out = new ArrayList<>();
            for (Object o : ch.ls(abs(path))) {
                ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
                String name = e.getFilename();
                if (name.equals(".") || name.equals("..")) continue;
                out.add(entry(name, e.getAttrs()));
            }
            return out;
        } catch (Exception e) {
            throw map(e);
        } finally { quietClose(ch); }
    }

    @Override
    public Entry stat(String path) throws IOException {
        ChannelSftp ch = connect();
        try {
            String p = abs(path);
            return entry(p.substring(p.lastIndexOf('/') + 1), ch.stat(p));
        } catch (Exception e) {
            throw map(e);
        } finally { quietClose(ch); }
    }

    @Override
    public InputStream open(String path, long offset) throws IOException {
        ChannelSftp ch = connect();
        try {
            // The skip argument makes the server start reading at offset.
            InputStream in = ch.get(abs(path), null, offset);
            // The session belongs to this stream alone and closes with it.
            return new InputStream() {
                @Override public int read() throws IOException { return in.read(); }
                @Override public int read(byte[] b, int o, int l) throws IOException { return in.read(b, o, l); }
                @Override public void close() throws IOException {
                    try { in.close(); } catch (IOException ignore) {}
                    quietClose(ch);
                }
            };
        } catch (Exception e) {
            quietClose(ch);
            throw map(e);
        }
    }
}
