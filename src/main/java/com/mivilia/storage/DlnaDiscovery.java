package com.mivilia.storage;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Descubrimiento DLNA: M-SEARCH por SSDP de servidores de medios y lectura de
 * la descripción del dispositivo para llegar a su ContentDirectory.
 *
 * La dirección SSDP es 239.255.255.250:1900; la propiedad del sistema
 * mivilia.ssdp ("host:puerto") la apunta a otro sitio.
 */
public final class DlnaDiscovery {

    static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";

    private DlnaDiscovery() { }

    private static InetSocketAddress target() {
        String t = System.getProperty("mivilia.ssdp", "239.255.255.250:1900");
        int c = t.lastIndexOf(':');
        return new InetSocketAddress(t.substring(0, c), Integer.parseInt(t.substring(c + 1)));
    }

    /** Un M-SEARCH y las respuestas que lleguen en timeoutMs, una por LOCATION. */
    public static JSONArray search(int timeoutMs) throws Exception {
        InetSocketAddress to = target();
        String msg = "M-SEARCH * HTTP/1.1\r\nHOST: " + to.getHostString() + ":" + to.getPort() + "\r\n"
            + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + MEDIA_SERVER + "\r\n\r\n";
        byte[] out = msg.getBytes(StandardCharsets.US_ASCII);
        JSONArray found = new JSONArray();
        Set<String> seen = new HashSet<>();
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(out, out.length, to));
            long end = System.currentTimeMillis() + timeoutMs;
            byte[] buf = new byte[4096];
            while (true) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                s.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { s.receive(p); } catch (SocketTimeoutException e) { break; }
                JSONObject d = new JSONObject();
                for (String line : new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\r?\n")) {
                    int c = line.indexOf(':');
                    if (c <= 0) continue;
                    String k = line.substring(0, c).trim().toLowerCase();
                    if (k.equals("location") || k.equals("server") || k.equals("usn") || k.equals("st"))
                        d.put(k, line.substring(c + 1).trim());
                }
                if (d.has("location") && seen.add(d.getString("location"))) {
                    d.put("address", p.getAddress().getHostAddress());
                    found.put(d);
                }
            }
        }
        return found;
    }

    /** Lo que recibe el JS: {devices: [...]}. */
    public static JSONObject wrap(JSONArray devices) {
        JSONObject o = new JSONObject();
        try { o.put("devices", devices); } catch (Exception ignored) { }
        return o;
    }

    /** {name, controlUrl} del ContentDirectory descrito en location; null si falla. */
    public static JSONObject resolve(String location, int timeoutMs) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            Document doc;
            try (InputStream in = c.getInputStream()) {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                c.disconnect();
            }
            String base = text(doc.getDocumentElement(), "URLBase");
            NodeList services = doc.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element s = (Element) services.item(i);
                if (!text(s, "serviceType").contains(":ContentDirectory:")) continue;
                String ctl = new URL(new URL(base.isEmpty() ? location : base), text(s, "controlURL")).toString();
                return new JSONObject().put("name", text(doc.getDocumentElement(), "friendlyName"))
                    .put("controlUrl", ctl);
            }
        } catch (Exception ignored) {
            // Unreachable or not a media server: null.
        }
        return null;
    }

    /** Texto del primer descendiente con ese nombre; "" si no hay. */
    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }
}
