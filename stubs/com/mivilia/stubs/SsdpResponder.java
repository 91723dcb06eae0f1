package com.mivilia.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a media server's SSDP side, which can't be reached here: multicast is not sent on
 * this machine and minidlna does not answer unicast on lo. It listens on a loopback UDP port and
 * answers each M-SEARCH for a media server (or ssdp:all) with the given description URL, as a
 * device does. DlnaDiscovery is pointed at it through the mivilia.ssdp property.
 */
public class SsdpResponder implements AutoCloseable {

    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";

    private final DatagramSocket socket;
    private final String location;

    public SsdpResponder(String location) throws IOException {
        this.location = location;
        this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::loop, "ssdp-responder");
        t.setDaemon(true);
        t.start();
    }

    /** "host:port" for the mivilia.ssdp property. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private void loop() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                String st = null;
                for (String line : msg.split("\r\n"))
                    if (line.toUpperCase().startsWith("ST:")) st = line.substring(3).trim();
                if (!msg.startsWith("M-SEARCH") || !msg.contains("\"ssdp:discover\"")
                        || !(MEDIA_SERVER.equals(st) || "ssdp:all".equals(st))) continue;
                byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                    + "LOCATION: " + location + "\r\nSERVER: Linux UPnP/1.0 stand-in\r\n"
                    + "ST: " + MEDIA_SERVER + "\r\nUSN: uuid:stand-in::" + MEDIA_SERVER + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                // Closed: the loop ends.
            }
        }
    }

    @Override public void close() {
        socket.close();
    }
}
