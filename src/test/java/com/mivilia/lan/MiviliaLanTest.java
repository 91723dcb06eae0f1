/*
 * Tests the MiviliaLan plug-in and its LanServer: which addresses and network types count as
 * local, and a PIN-guarded form server. The server relays each submitted provider to the page over
 * the events channel, holds the HTTP reply until the page calls respond, and locks after too many
 * wrong PINs. tearDown stops the server after every test, so the next one starts without a running
 * server.
 */
package com.mivilia.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.mivilia.Host;
import com.mivilia.Web;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MiviliaLanTest {
    private Host host;

    @Before public void setUp() { host = new Host(); }

    @After public void tearDown() { host.exec("MiviliaLan", "stop").ok(); }

    /**
     * The active network is given capabilities with a single transport, and then the plug-in is
     * asked to classify it.
     */
    private JSONObject network(int transport) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        return host.exec("MiviliaLan", "network").json();
    }

    @Test public void addressesAndNetworkType() throws Exception {
        JSONArray a = new JSONArray(host.exec("MiviliaLan", "addresses").ok().getMessage());
        for (int i = 0; i < a.length(); i++) assertTrue(LanServer.isPrivate(a.getString(i)));
        assertTrue(LanServer.isPrivate("172.20.0.1"));
        assertFalse(LanServer.isPrivate("8.8.8.8"));
        JSONObject wifi = network(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("wifi", wifi.getString("type"));
        assertTrue(wifi.getBoolean("local"));
        assertEquals("ethernet", network(NetworkCapabilities.TRANSPORT_ETHERNET).getString("type"));
        JSONObject cell = network(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("cellular", cell.getString("type"));
        // Wi-Fi counts as local and cellular does not.
        assertFalse(cell.getBoolean("local"));
    }

    private static Web.Res add(String base, String pin) throws Exception {
        return Web.call("POST", base + "/add", new JSONObject().put("pin", pin).put("name", "Prov").toString(),
            "Content-Type", "application/json");
    }

    @Test public void formProviderAnswerLockAndStop() throws Exception {
        Host.Call events = host.exec("MiviliaLan", "events");
        JSONObject started = host.exec("MiviliaLan", "start",
            new JSONObject().put("pin", "4821").put("html", "<form>alta</form>")).json();
        int port = started.getInt("port");
        // The server takes a port from 8080 to 8099.
        assertTrue(port >= 8080 && port < 8100);
        String base = "http://127.0.0.1:" + port;

        Web.Res form = Web.get(base + "/");
        assertEquals(200, form.status);
        assertEquals("<form>alta</form>", form.text());
        assertEquals("no-store", form.header("Cache-Control"));

        // add blocks until the page answers, so it runs on another thread while the test reads the
        // provider event and responds.
        CompletableFuture<Web.Res> pending = CompletableFuture.supplyAsync(() -> {
            try { return add(base, "4821"); } catch (Exception e) { throw new RuntimeException(e); }
        });
        JSONObject provider = new JSONObject(events.event().getMessage());
        assertEquals("provider", provider.getString("e"));
        assertEquals("Prov", provider.getJSONObject("data").getString("name"));
        // The PIN is removed before the form data reaches the page.
        assertFalse(provider.getJSONObject("data").has("pin"));
        // The event's id ties the answer to the waiting request, and the JSON given becomes its
        // HTTP body.
        host.exec("MiviliaLan", "respond", provider.getString("id"), new JSONObject().put("ok", true).put("n", 7)).ok();
        Web.Res answered = pending.get(20, TimeUnit.SECONDS);
        assertEquals(200, answered.status);
        assertEquals(7, answered.json().getInt("n"));

        // MAX_STRIKES - 1 wrong PINs each get 403, and the next one locks with 429; the earlier
        // right PIN adds no strike.
        for (int i = 0; i < LanServer.MAX_STRIKES - 1; i++) assertEquals(403, add(base, "0000").status);
        Web.Res locked = add(base, "0000");
        assertEquals(429, locked.status);
        assertEquals("locked", locked.json().getString("error"));
        assertEquals("locked", new JSONObject(events.event().getMessage()).getString("e"));
        // Once locked, the server rejects even the right PIN.
        assertEquals("the lock holds for the right PIN too", 429, add(base, "4821").status);

        host.exec("MiviliaLan", "stop").ok();
        JSONObject stopped = new JSONObject(events.event().getMessage());
        assertEquals("stopped", stopped.getString("e"));
        // A stop through the action reports the reason user.
        assertEquals("user", stopped.getString("reason"));
    }

    @Test public void expiredServerClosesItself() throws Exception {
        CompletableFuture<String> stopped = new CompletableFuture<>();
        // The listener records only the stop reason, which completes the future.
        LanServer s = new LanServer(0, "1", "<form>", 1, new LanServer.Listener() {
            public void onProvider(String id, JSONObject data) { }
            public void onLocked() { }
            public void onStopped(String reason) { stopped.complete(reason); }
        });
        s.start(5000, true);
        Thread.sleep(5);
        // Port 0 lets the system pick a port, and getListeningPort reads it back.
        Web.Res r = Web.get("http://127.0.0.1:" + s.getListeningPort() + "/");
        assertEquals(503, r.status);
        assertEquals("expired", r.text());
        // After expiring, the server answers 503 expired and tells its listener it stopped with
        // reason timeout.
        assertEquals("timeout", stopped.get(10, TimeUnit.SECONDS));
    }
}
