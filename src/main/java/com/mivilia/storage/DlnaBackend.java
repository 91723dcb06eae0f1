package com.mivilia.storage;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Servidor DLNA/UPnP a través de su ContentDirectory (Browse por SOAP). Las
 * rutas se forman con los títulos; un fichero se lee por su URL res, con Range.
 */
public class DlnaBackend implements Backend {

    private static final int PAGE = 200;

    private final String control;

    public DlnaBackend(String controlUrl) {
        this.control = controlUrl;
    }

    /** Un hijo de Browse: id, entrada y URL de sus bytes (null en carpetas). */
    private static final class Obj {
        String id, res;
        Entry entry;
    }

    /** Comprueba el servidor navegando su raíz. */
    public void init() throws IOException {
        children("0");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Document soap(String objectId, int start) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
            + "<u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">"
            + "<ObjectID>" + esc(objectId) + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag>"
            + "<Filter>*</Filter><StartingIndex>" + start + "</StartingIndex>"
            + "<RequestedCount>" + PAGE + "</RequestedCount><SortCriteria></SortCriteria>"
            + "</u:Browse></s:Body></s:Envelope>";
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(control).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"");
            c.setFixedLengthStreamingMode(out.length);
            try (OutputStream os = c.getOutputStream()) { os.write(out); }
            int code = c.getResponseCode();
            if (code == 401 || code == 403) throw new AuthException("http " + code);
            // A SOAP fault (500) on an unknown object id means the path does not exist.
            if (code == 500) throw new FileNotFoundException(objectId);
            if (code != 200) throw new IOException("http " + code);
            Document env;
            try (InputStream in = c.getInputStream()) { env = parse(in); }
            return env;
        } catch (UnknownHostException | ConnectException | NoRouteToHostException | SocketTimeoutException e) {
            throw new UnreachableException(String.valueOf(e.getMessage()), e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static Document parse(InputStream in) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException("xml", e);
        }
    }

    /** BrowseDirectChildren completo, página a página. */
    private List<Obj> children(String objectId) throws IOException {
        List<Obj> out = new ArrayList<>();
        while (true) {
            Element env = soap(objectId, out.size()).getDocumentElement();
            String didl = DlnaDiscovery.text(env, "Result");
            int returned = Integer.parseInt("0" + DlnaDiscovery.text(env, "NumberReturned"));
            long total = Long.parseLong("0" + DlnaDiscovery.text(env, "TotalMatches"));
            if (!didl.isEmpty()) {
                Element root = parse(new ByteArrayInputStream(didl.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                NodeList kids = root.getChildNodes();
                for (int i = 0; i < kids.getLength(); i++) {
                    if (!(kids.item(i) instanceof Element)) continue;
                    Element e = (Element) kids.item(i);
                    boolean dir = e.getTagName().equals("container");
                    if (!dir && !e.getTagName().equals("item")) continue;
                    Obj o = new Obj();
                    o.id = e.getAttribute("id");
                    NodeList res = e.getElementsByTagName("res");
                    Element r = res.getLength() > 0 ? (Element) res.item(0) : null;
                    o.res = r == null ? null : r.getTextContent().trim();
                    long size = r == null || r.getAttribute("size").isEmpty() ? 0 : Long.parseLong(r.getAttribute("size"));
                    o.entry = new Entry(DlnaDiscovery.text(e, "dc:title"), dir, dir ? 0 : size, 0);
                    out.add(o);
                }
            }
            if (returned == 0 || out.size() >= total) return out;
        }
    }

    /** Objeto de la ruta, por títulos desde la raíz "0". */
    private Obj find(String path) throws IOException {
        Obj cur = new Obj();
        cur.id = "0";
        cur.entry = new Entry("", true, 0, 0);
        for (String seg : path.replace("\\", "/").split("/")) {
            if (seg.isEmpty()) continue;
            if (!cur.entry.dir) throw new FileNotFoundException(path);
            Obj next = null;
            for (Obj o : children(cur.id)) if (o.entry.name.equals(seg)) { next = o; break; }
            if (next == null) throw new FileNotFoundException(path);
            cur = next;
        }
        return cur;
    }

    @Override public List<Entry> list(String path) throws IOException {
        Obj dir = find(path);
        if (!dir.entry.dir) throw new FileNotFoundException(path);
        List<Entry> out = new ArrayList<>();
        for (Obj o : children(dir.id)) out.add(o.entry);
        return out;
    }

    @Override public Entry stat(String path) throws IOException {
        return find(path).entry;
    }

    @Override public InputStream open(String path, long offset) throws IOException {
        Obj o = find(path);
        if (o.entry.dir || o.res == null) throw new FileNotFoundException(path);
        HttpURLConnection c = (HttpURLConnection) new URL(o.res).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
        try {
            int code = c.getResponseCode();
            if (code == 404) throw new FileNotFoundException(path);
            if (code != 200 && code != 206) throw new IOException("http " + code);
            InputStream in = c.getInputStream();
            // A server that ignores Range answers 200 from the first byte.
            for (long skipped = code == 200 ? 0 : offset; skipped < offset; ) {
                long n = in.skip(offset - skipped);
                if (n <= 0) break;
                skipped += n;
            }
            return in;
        } catch (UnknownHostException | ConnectException | NoRouteToHostException | SocketTimeoutException e) {
            c.disconnect();
            throw new UnreachableException(String.valueOf(e.getMessage()), e);
        }
    }
}
