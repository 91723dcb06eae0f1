/*
 * Builds a Host, runs one action on each of several plug-ins and prints each closing result with
 * its status name. It registers the documents provider and the Watch Next content provider before
 * the Host is built, then calls the plug-ins one after another. The MiviliaRec info result
 * supplies the base URL and token that the MiviliaHttp request after it uses, so that request must
 * follow it.
 */
package com.mivilia;

import android.media.tv.TvContract;

import com.mivilia.stubs.WatchNextProvider;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The short example: the host's part (Host), the plug-ins that plugin.xml declares, a few actions,
 * and each result printed. Run it with ./test.sh -q -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void print(String what, Host.Call call) {
        PluginResult r = call.last();
        // getStatus() is the ordinal of PluginResult.Status, so indexing StatusMessages with it
        // prints a readable name such as OK.
        System.out.println(what + " -> " + PluginResult.StatusMessages[r.getStatus()] + " " + r.getMessage());
    }

    @Test public void run() throws Exception {
        Host.documents();
        // The content provider is created under TvContract's authority before the Host and its
        // plug-ins exist.
        Robolectric.buildContentProvider(WatchNextProvider.class).create(TvContract.AUTHORITY);
        Host host = new Host();
        System.out.println("plug-ins: " + host.plugins.getPluginEntries().size());
        print("MiviliaLan.network", host.exec("MiviliaLan", "network"));
        print("MiviliaTv.available", host.exec("MiviliaTv", "available"));
        print("MiviliaCast.available", host.exec("MiviliaCast", "available"));
        Host.Call info = host.exec("MiviliaRec", "info");
        JSONObject rec = new JSONObject(info.last().getMessage());
        // The token is replaced in the printed JSON so its value never reaches the output.
        System.out.println("MiviliaRec.info -> " + rec.toString().replace(rec.getString("token"), "…"));
        // The request sends the token from the info result as a Bearer Authorization header to the
        // base URL's /rec/info path.
        print("MiviliaHttp.request /rec/info", host.exec("MiviliaHttp", "request", new JSONObject()
            .put("url", rec.getString("base") + "/rec/info")
            .put("headers", new JSONObject().put("Authorization", "Bearer " + rec.getString("token")))));
        print("MiviliaStorage.start", host.exec("MiviliaStorage", "start", 0));
        print("MiviliaRemote.start", host.exec("MiviliaRemote", "start", new JSONObject().put("name", "Ejemplo")));
        print("MiviliaRemote.stop", host.exec("MiviliaRemote", "stop"));
        print("MiviliaTv.players", host.exec("MiviliaTv", "players", new JSONArray()));
    }
}
