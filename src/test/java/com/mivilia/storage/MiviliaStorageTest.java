/*
 * Runs the MiviliaStorage plug-in under Robolectric against real file servers and checks what its
 * local HTTP server gives back. setUp starts the plug-in's server, reads its port and builds a
 * temporary share that holds only Films/a.mkv, 50,000 patterned bytes. Each backend test (Samba
 * through smbd, Apache FtpServer, Apache SSHD with SFTP) brings up a server, registers a
 * definition under a token and calls registerListAndRead, which checks the listing, a byte range,
 * HEAD and a 404 below base plus that token. Other tests cover growing files, a folder picked
 * through the documents provider, the image cache and refused definitions.
 */
package com.mivilia.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivilia.Host;
import com.mivilia.Web;
import com.mivilia.stubs.FolderDocumentsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiviliaStorageTest {
    /**
     * Shared by every test and refilled with the same values in each setUp.
     */
    static final byte[] DATA = new byte[50_000];
    private Host host;
    private String base;
    private File dir;

    @Before public void setUp() throws Exception {
        // Byte i is i * 13 cut to 8 bits, so neighbouring offsets differ: i = 100 gives 1300 mod
        // 256 = 20 and i = 101 gives 33. A range read from the wrong offset therefore fails the
        // array compare.
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 13);
        host = new Host();
        // The start action answers with JSON that holds the port it listens on, and every URL in
        // these tests is built from that port.
        int port = host.exec("MiviliaStorage", "start", 0).json().getInt("port");
        assertEquals("a second start keeps the server", port, host.exec("MiviliaStorage", "start", 0).json().getInt("port"));
        base = "http://127.0.0.1:" + port + "/";
        // A fresh folder per test, because the listing checks in registerListAndRead rely on Films
        // being its only entry.
        dir = Files.createTempDirectory("share").toFile();
        new File(dir, "Films").mkdir();
        Files.write(new File(dir, "Films/a.mkv").toPath(), DATA);
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket before returning the
     * number, so that a test server can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** register, then the listing of Films and bytes 100-199 of Films/a.mkv through the server. */
    private void registerListAndRead(JSONObject def) throws Exception {
        JSONObject ok = host.exec("MiviliaStorage", "register", def).json();
        assertTrue(ok.getBoolean("ok"));
        // The token is the first path segment under the server root.
        String t = base + def.getString("token") + "/";
        JSONArray root = Web.get(t).json().getJSONArray("entries");
        // Index 0 is Films because setUp leaves it as the share's only entry.
        assertEquals("Films", root.getJSONObject(0).getString("name"));
        assertTrue(root.getJSONObject(0).getBoolean("dir"));
        JSONObject a = Web.get(t + "Films").json().getJSONArray("entries").getJSONObject(0);
        assertEquals("a.mkv", a.getString("name"));
        assertEquals(DATA.length, a.getLong("size"));
        // HTTP ranges are inclusive: 100-199 is 100 bytes, so the expected slice ends at 200 and
        // Content-Range ends at 199 of 50000.
        Web.Res part = Web.get(t + "Films/a.mkv", "Range", "bytes=100-199");
        assertEquals(206, part.status);
        assertEquals("video/x-matroska", part.header("Content-Type"));
        assertEquals("bytes 100-199/" + DATA.length, part.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(DATA, 100, 200), part.body);
        // HEAD has no body but must still report the full length and range support.
        Web.Res head = Web.call("HEAD", t + "Films/a.mkv", (byte[]) null);
        assertEquals(String.valueOf(DATA.length), head.header("Content-Length"));
        assertEquals("bytes", head.header("Accept-Ranges"));
        assertEquals(404, Web.get(t + "Films/none.mkv").status);
    }

    /**
     * Registers def expecting a refusal and returns the plug-in's error code, such as auth,
     * unreachable or fields.
     */
    private String error(JSONObject def) {
        return host.exec("MiviliaStorage", "register", def).error();
    }

    @Test public void smbShareOfRealSamba() throws Exception {
        // All of smbd's state goes in this folder, so the test needs no system directories.
        File state = Files.createTempDirectory("samba").toFile();
        int port = freePort();
        File conf = new File(state, "smb.conf");
        String s = state.getPath();
        // The config binds smbd to loopback on the chosen port and exports dir as the read-only
        // share media.
        Files.write(conf.toPath(), ("[global]\nsmb ports = " + port + "\ninterfaces = lo\nbind interfaces only = yes\n"
            + "private dir = " + s + "\nlock directory = " + s + "\nstate directory = " + s + "\ncache directory = " + s
            + "\npid directory = " + s + "\nncalrpc dir = " + s + "/rpc\npassdb backend = tdbsam:" + s + "/passdb.tdb\n"
            + "load printers = no\ndisable spoolss = yes\n[media]\npath = " + dir + "\nread only = yes\n").getBytes());
        // With -s, smbpasswd reads the new password twice from standard input, so secret is
        // written twice; -a adds root to the tdbsam database named in the config.
        Process pw = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", "root").start();
        pw.getOutputStream().write("secret\nsecret\n".getBytes());
        pw.getOutputStream().close();
        assertEquals(0, pw.waitFor());
        // smbd ends its whole process group when it stops: setsid gives it one of its own.
        Process smbd = new ProcessBuilder("setsid", "smbd", "-F", "--no-process-group", "-s", conf.getPath())
            .redirectErrorStream(true).redirectOutput(new File(state, "out.log")).start();
        try {
            // Polls up to 100 times at 100 ms, about ten seconds, until smbd accepts a connection.
            // If it never does, the loop just ends and the register below fails.
            for (int i = 0; i < 100; i++) {
                try (java.net.Socket k = new java.net.Socket("127.0.0.1", port)) { break; } catch (Exception e) { Thread.sleep(100); }
            }
            JSONObject def = new JSONObject().put("token", "smb").put("kind", "smb").put("server", "127.0.0.1:" + port)
                .put("share", "media").put("user", "root").put("pass", "secret");
            registerListAndRead(def);
        } finally {
            smbd.destroy();
        }
    }

    /**
     * Starts an FtpServer on port with one user, ana with password pw, whose home is the share. A
     * null factory keeps the library's default commands.
     */
    private FtpServer ftp(int port, CommandFactory commands) throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setPort(port);
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName("ana");
        u.setPassword("pw");
        u.setHomeDirectory(dir.getPath());
        sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        sf.getUserManager().save(u);
        if (commands != null) sf.setCommandFactory(commands);
        FtpServer ftp = sf.createServer();
        ftp.start();
        return ftp;
    }

    @Test public void ftpServerListingRangeAndErrors() throws Exception {
        int port = freePort();
        FtpServer ftp = ftp(port, null);
        try {
            JSONObject def = new JSONObject().put("token", "ftp").put("kind", "ftp").put("server", "127.0.0.1")
                .put("port", port).put("user", "ana").put("pass", "pw");
            registerListAndRead(def);
            // def is copied through its JSON text so the changed password leaves def intact for
            // the next line.
            assertEquals("auth", error(new JSONObject(def.toString()).put("pass", "bad")));
            // A port just freed by freePort has no listener, so the connection fails and register
            // reports unreachable rather than auth.
            assertEquals("unreachable", error(new JSONObject(def.toString()).put("port", freePort())));
        } finally {
            ftp.stop();
        }
        // A server without MLST whose LIST gives each entry as a path from the root.
        CommandFactoryFactory cf = new CommandFactoryFactory();
        // Refusing FEAT with 502 advertises no features, MLST included, so the plug-in has to list
        // with LIST.
        cf.addCommand("FEAT", (s, c, r) -> s.write(new DefaultFtpReply(502, "no")));
        cf.addCommand("LIST", (s, c, r) -> {
            // Strips leading and trailing slashes, so /Films/ becomes Films and a missing argument
            // lists the root.
            String at = r.getArgument() == null ? "" : r.getArgument().replaceAll("^/+|/+$", "");
            StringBuilder ls = new StringBuilder();
            // Lines are in ls -l style but name each entry by its path from the root. The Films
            // listing yields Films/a.mkv, which the plug-in must reduce to a.mkv to pass
            // registerListAndRead's name check.
            for (File f : new File(dir, at).listFiles())
                ls.append(f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--").append(" 1 u g ").append(f.length())
                    .append(" Jan 01 2026 ").append(at.isEmpty() ? "" : at + "/").append(f.getName()).append("\r\n");
            s.write(new DefaultFtpReply(150, "list"));
            // Checked exceptions from the transfer are rethrown as IOException, which the command
            // may throw.
            try { s.getDataConnection().openConnection().transferToClient(s.getFtpletSession(), ls.toString()); }
            catch (Exception e) { throw new java.io.IOException(e); }
            s.getDataConnection().closeDataConnection();
            s.write(new DefaultFtpReply(226, "done"));
        });
        // Both the server and port are reassigned, so the definition below targets the new server.
        ftp = ftp(port = freePort(), cf.createCommandFactory());
        try {
            registerListAndRead(new JSONObject().put("token", "ftp2").put("kind", "ftp").put("server", "127.0.0.1")
                .put("port", port).put("user", "ana").put("pass", "pw"));
        } finally {
            ftp.stop();
        }
    }

    @Test public void sftpServerListingRangeAndAuth() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system choose; getPort after start gives the real port for the
        // definition.
        sshd.setPort(0);
        // The host key file goes beside the share, not inside it, so the root listing still holds
        // only Films.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(dir.getParentFile(), dir.getName() + ".key").toPath()));
        sshd.setPasswordAuthenticator((user, pass, session) -> user.equals("ana") && pass.equals("pw"));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir.toPath()));
        sshd.start();
        try {
            JSONObject def = new JSONObject().put("token", "sftp").put("kind", "sftp").put("server", "127.0.0.1")
                .put("port", sshd.getPort()).put("user", "ana").put("pass", "pw");
            registerListAndRead(def);
            assertEquals("auth", error(new JSONObject(def.toString()).put("pass", "bad")));
        } finally {
            sshd.stop(true);
        }
    }

    @Test public void growingFileWaitsForBytesAndRefusesFarReads() throws Exception {
        File f = new File(dir, "rec.ts");
        // The file starts with only the first 1,000 of DATA's bytes, while the registration
        // announces a total of 50,000.
        Files.write(f.toPath(), Arrays.copyOf(DATA, 1000));
        assertTrue(host.exec("MiviliaStorage", "register", new JSONObject().put("token", "g").put("kind", "growing")
            .put("path", f.getPath()).put("total", DATA.length).put("name", "rec.ts")).json().getBoolean("ok"));
        // Appends the remaining 49,000 bytes after 500 ms, while the range request below is
        // already running.
        new Thread(() -> {
            try (FileOutputStream o = new FileOutputStream(f, true)) {
                Thread.sleep(500);
                o.write(DATA, 1000, DATA.length - 1000);
            } catch (Exception ignored) { }
        }).start();
        // An open range from 500 against the 50,000 total must return all 49,500 bytes. The server
        // has to wait for the appended data rather than stop at the 1,000 on disk.
        Web.Res all = Web.get(base + "g/rec.ts", "Range", "bytes=500-");
        assertEquals(206, all.status);
        assertArrayEquals(Arrays.copyOfRange(DATA, 500, DATA.length), all.body);

        // The same file, now announced as 2^30 bytes; by this point it holds all 50,000 bytes.
        assertTrue(host.exec("MiviliaStorage", "register", new JSONObject().put("token", "far").put("kind", "growing")
            .put("path", f.getPath()).put("total", 1L << 30)).json().getBoolean("ok"));
        // The start lies FAR_AHEAD + 1 bytes past the 50,000 on disk, one byte beyond how far
        // ahead the backend will wait, so the answer is 503 with error notyet.
        Web.Res far = Web.get(base + "far/video.mp4", "Range", "bytes=" + (DATA.length + GrowingFileBackend.FAR_AHEAD + 1) + "-");
        assertEquals(503, far.status);
        assertEquals("notyet", far.json().getString("error"));
    }

    @Test public void pickedLocalFolderIsServedUntilForgotten() throws Exception {
        Host.documents();
        // The pick call is started before the folder exists and is answered by host.pick below.
        Host.Call pick = host.exec("MiviliaStorage", "pickFolder");
        File media = new File(FolderDocumentsProvider.base(), "Media");
        media.mkdirs();
        // Files.copy of a directory creates only an empty directory, which is why a.mkv is written
        // on the next line.
        Files.copy(new File(dir, "Films").toPath(), new File(media, "Films").toPath());
        Files.write(new File(media, "Films/a.mkv").toPath(), DATA);
        host.pick("Media");
        JSONObject picked = pick.json();
        assertEquals("Media", picked.getString("name"));
        // The local kind takes the uri the picker returned instead of a server or path.
        registerListAndRead(new JSONObject().put("token", "loc").put("kind", "local").put("uri", picked.getString("uri")));
        host.exec("MiviliaStorage", "forget", "loc").ok();
        // After forget the token no longer resolves, and the server answers with error notfound.
        assertEquals("notfound", Web.get(base + "loc/").json().getString("error"));
    }

    @Test public void imageCacheServesOnceAndClears() throws Exception {
        // The eight given bytes padded with zeros to 300, the size the cache check below expects.
        byte[] png = Arrays.copyOf(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 300);
        int[] hits = { 0 };
        try (Web web = new Web().on("/p.png", x -> { hits[0]++; Web.reply(x, 200, "image/png", png); })) {
            // The image endpoint takes the remote address as a URL-encoded url query parameter.
            String img = base + "img?url=" + java.net.URLEncoder.encode(web.url("/p.png"), "UTF-8");
            assertArrayEquals(png, Web.get(img).body);
            Web.Res again = Web.get(img);
            assertEquals("image/png", again.header("Content-Type"));
            // Two requests but one upstream hit: the second answer, content type included, came
            // from the cache.
            assertEquals(1, hits[0]);
        }
        // The cache holds exactly the one 300-byte image, and clearing reports 0 bytes left.
        assertEquals(300, host.exec("MiviliaStorage", "imageCacheSize").json().getLong("bytes"));
        assertEquals(0, host.exec("MiviliaStorage", "imageCacheClear").json().getLong("bytes"));
    }

    /**
     * Each definition lacks something or names the unknown kind tape, and each is refused with the
     * same code fields.
     */
    @Test public void missingFieldsAreRefused() throws Exception {
        assertEquals("fields", error(new JSONObject().put("token", "x").put("kind", "ftp")));
        // This token contains a slash, and the definition also lacks server and share.
        assertEquals("fields", error(new JSONObject().put("token", "a/b").put("kind", "smb")));
        assertEquals("fields", error(new JSONObject().put("token", "x").put("kind", "growing").put("path", "/x")));
        assertEquals("fields", error(new JSONObject().put("token", "x").put("kind", "tape")));
    }
}
