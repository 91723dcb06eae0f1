/*
 * Tests the remote-control plugin over HTTP and Robolectric's NSD shadow. `setUp` clears the
 * `RecRuntime` singleton, opens the plugin's event stream, and starts the server with a name and
 * an HTML page, keeping the port (expected in 8765–8774) and the id. `registered` looks up the
 * advertised service under "Mivilia-" plus the first six id characters. `pair` runs the request,
 * code and confirm steps and returns the bearer token. The tests cover advertising and restart,
 * pairing lockout, state and command round trips, token revocation, forwarding of /rec routes,
 * discovery, and what stop releases.
 */
package com.mivilia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.mivilia.Host;
import com.mivilia.Web;
import com.mivilia.rec.RecRuntime;

import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class MiviliaRemoteTest {
    private Host host;
    private Host.Call events;
    private String base, id;

    /**
     * The singleton is cleared because /rec routes are forwarded to the recording runtime (see
     * `recordingsAreForwardedWithTheirToken`).
     */
    @Before public void setUp() throws Exception {
        java.lang.reflect.Field f = RecRuntime.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        host = new Host();
        events = host.exec("MiviliaRemote", "events");
        JSONObject r = host.exec("MiviliaRemote", "start", new JSONObject().put("name", "Salón").put("html", "<b>mando</b>")).json();
        assertTrue(r.getInt("port") >= 8765 && r.getInt("port") < 8775);
        base = "http://127.0.0.1:" + r.getInt("port");
        id = r.getString("id");
    }

    /**
     * Each test ends by stopping the server so the next one can start again.
     */
    @After public void tearDown() { host.exec("MiviliaRemote", "stop").ok(); }

    private ShadowNsdManager nsd() {
        return shadowOf((NsdManager) host.activity.getSystemService(Context.NSD_SERVICE));
    }

    private NsdManager.RegistrationListener registered() {
        NsdServiceInfo info = new NsdServiceInfo();
        // The advertised name uses the first six characters of the id, so the id must have at
        // least six.
        info.setServiceName("Mivilia-" + id.substring(0, 6));
        info.setServiceType("_mivilia._tcp.");
        return nsd().getRegistrationListener(info);
    }

    private JSONObject event() throws Exception {
        // Blocks on the event stream and parses the next message as JSON.
        return new JSONObject(events.event().getMessage());
    }

    private static Web.Res post(String url, String token, JSONObject body) throws Exception {
        // An empty token still sends a "Bearer " header; pairing requests rely on this.
        return Web.call("POST", url, body.toString(), "Content-Type", "application/json", "Authorization", "Bearer " + token);
    }

    private String pair() throws Exception {
        // A pair request must emit a "pair" event carrying the code. `issueCode` must return that
        // same code.
        assertEquals(200, post(base + "/connect/pair/request", "", new JSONObject()).status);
        JSONObject pair = event();
        assertEquals("pair", pair.getString("e"));
        assertEquals(pair.getString("code"), host.exec("MiviliaRemote", "issueCode").ok().getStrMessage());
        // Confirming with the code and a device name emits "paired", and the reply holds the
        // device's token.
        Web.Res ok = post(base + "/connect/pair", "", new JSONObject().put("code", pair.getString("code")).put("name", "Móvil"));
        assertEquals("paired", event().getString("e"));
        return ok.json().getString("token");
    }

    @Test public void startAdvertisesServesPageAndRestartsWithSameId() throws Exception {
        NsdManager.RegistrationListener first = registered();
        assertNotNull(first);
        assertEquals("<b>mando</b>", Web.get(base + "/").text());
        JSONObject info = Web.get(base + "/connect/info").json();
        assertEquals(id, info.getString("id"));
        assertEquals("Salón", info.getString("name"));
        // Restarting without html keeps the same id and registers the service again with a new
        // listener. The root page is then 401.
        JSONObject again = host.exec("MiviliaRemote", "start", new JSONObject().put("name", "Salón")).json();
        assertEquals(id, again.getString("id"));
        assertNotNull(registered());
        assertTrue(first != registered());
        assertEquals("no page without html", 401, Web.get("http://127.0.0.1:" + again.getInt("port") + "/").status);
    }

    @Test public void pairingCodesLockoutAndTokens() throws Exception {
        String token = pair();
        assertEquals("1", host.exec("MiviliaRemote", "paired").ok().getMessage());
        // A new pair request opens a fresh code, and its event is consumed so later `event()`
        // calls see the command.
        post(base + "/connect/pair/request", "", new JSONObject());
        event();
        // `MAX_STRIKES - 1` wrong codes get 403, and the next one gets 429 "locked".
        for (int i = 1; i < RemoteServer.MAX_STRIKES; i++)
            assertEquals(403, post(base + "/connect/pair", "", new JSONObject().put("code", "x")).status);
        Web.Res locked = post(base + "/connect/pair", "", new JSONObject().put("code", "x"));
        assertEquals(429, locked.status);
        assertEquals("locked", locked.json().getString("error"));

        int port = host.exec("MiviliaRemote", "start", new JSONObject()).json().getInt("port");
        base = "http://127.0.0.1:" + port;
        // State pushed by the app is read back only with a paired token.
        host.exec("MiviliaRemote", "state", new JSONObject().put("playing", "Canal 1")).ok();
        assertEquals("Canal 1", Web.get(base + "/connect/state", "Authorization", "Bearer " + token).json().getString("playing"));
        assertEquals(401, Web.get(base + "/connect/state").status);

        // The command request blocks until the app responds, so it runs on another thread while
        // this one reads the event and answers by its id.
        CompletableFuture<Web.Res> cmd = CompletableFuture.supplyAsync(() -> {
            try { return post(base + "/connect/cmd", token, new JSONObject().put("cmd", "zap").put("n", 2)); }
            catch (Exception e) { throw new RuntimeException(e); }
        });
        JSONObject e = event();
        assertEquals("zap", e.getJSONObject("cmd").getString("cmd"));
        host.exec("MiviliaRemote", "respond", e.getString("id"), new JSONObject().put("ok", true).put("ch", 2)).ok();
        // The caller's reply is the JSON that `respond` was given.
        assertEquals(2, cmd.get(20, TimeUnit.SECONDS).json().getInt("ch"));

        String other = pair();
        // Forget revokes only the calling token, and `forgetAll` then revokes the rest, leaving a
        // paired count of "0".
        assertEquals(200, post(base + "/connect/forget", token, new JSONObject()).status);
        assertEquals(401, Web.get(base + "/connect/state", "Authorization", "Bearer " + token).status);
        assertEquals(200, Web.get(base + "/connect/state", "Authorization", "Bearer " + other).status);
        host.exec("MiviliaRemote", "forgetAll").ok();
        assertEquals(401, Web.get(base + "/connect/state", "Authorization", "Bearer " + other).status);
        assertEquals("0", host.exec("MiviliaRemote", "paired").ok().getMessage());
    }

    @Test public void recordingsAreForwardedWithTheirToken() throws Exception {
        String token = pair();
        // /rec routes accept the remote pairing token. A bad URL gives 400 "bad_url", the wrong
        // method 405, and /rec/storage 404; without a token it is 401.
        assertEquals(0, Web.get(base + "/rec/list", "Authorization", "Bearer " + token).json().getJSONArray("recordings").length());
        Web.Res bad = post(base + "/rec/schedule", token, new JSONObject().put("url", "x"));
        assertEquals(400, bad.status);
        assertEquals("bad_url", bad.json().getString("error"));
        assertEquals(405, Web.get(base + "/rec/schedule", "Authorization", "Bearer " + token).status);
        assertEquals(404, Web.get(base + "/rec/storage", "Authorization", "Bearer " + token).status);
        assertEquals(401, Web.get(base + "/rec/list").status);
    }

    @Test public void discoveryReportsResolvedServices() throws Exception {
        host.exec("MiviliaRemote", "discover", true).ok();
        // Turning discovery on registers one listener for the service type. The test plays the
        // platform's part by reporting a service found, then resolving it with a host and port.
        NsdManager.DiscoveryListener d = nsd().getDiscoveryListeners("_mivilia._tcp.").get(0);
        NsdServiceInfo tv = new NsdServiceInfo();
        tv.setServiceName("Mivilia-abcdef");
        tv.setServiceType("_mivilia._tcp.");
        d.onServiceFound(tv);
        NsdManager.ResolveListener r = nsd().getResolveListeners(tv).get(0);
        tv.setHost(InetAddress.getByName("192.168.1.20"));
        tv.setPort(8766);
        r.onServiceResolved(tv);
        // The resolved service is reported as a "found" event with its host and port; turning
        // discovery off removes the listeners.
        JSONObject found = event();
        assertEquals("found", found.getString("e"));
        assertEquals("192.168.1.20", found.getString("host"));
        assertEquals(8766, found.getInt("port"));
        host.exec("MiviliaRemote", "discover", false).ok();
        assertNull(nsd().getDiscoveryListeners("_mivilia._tcp."));
    }

    @Test public void stopReleasesWaitingCommandsAndAdvert() throws Exception {
        String token = pair();
        CompletableFuture<Web.Res> cmd = CompletableFuture.supplyAsync(() -> {
            try { return post(base + "/connect/cmd", token, new JSONObject().put("cmd", "sync")); }
            catch (Exception e) { throw new RuntimeException(e); }
        });
        // Waits until the command reaches the app, so stop happens while the HTTP request is still
        // pending.
        assertEquals("cmd", event().getString("e"));
        host.exec("MiviliaRemote", "stop").ok();
        // Stop must release the waiting request with error "stopped" and remove the service
        // advertisement.
        assertEquals("stopped", cmd.get(20, TimeUnit.SECONDS).json().getString("error"));
        assertNull(registered());
    }
}
