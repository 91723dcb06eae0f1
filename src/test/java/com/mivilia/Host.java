package com.mivilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;

import com.mivilia.stubs.FolderDocumentsProvider;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Cordova app around the plug-ins, as the tests and the example play it: a Robolectric
 * activity, Cordova's CordovaInterfaceImpl and PluginManager loaded with plugin.xml's features,
 * and a CordovaWebView that keeps what each callback receives.
 */
public class Host {
    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final PluginManager plugins;
    public final CordovaWebView webView;
    /** JavaScript that the plug-ins sent or evaluated in the page, in order. */
    public final List<String> js = new CopyOnWriteArrayList<>();
    /** Key codes that a plug-in plumbed to JS. */
    public final Map<Integer, Boolean> plumbed = new ConcurrentHashMap<>();

    private final Map<String, BlockingQueue<PluginResult>> results = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public Host() {
        this(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
    }

    public Host(AppCompatActivity activity) {
        this.activity = activity;
        this.cordova = new CordovaInterfaceImpl(activity);
        CordovaPreferences prefs = new CordovaPreferences();
        PluginManager[] pm = new PluginManager[1];
        View view = new View(activity);
        Object engine = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { CordovaWebViewEngine.class }, (proxy, m, a) -> {
                if (m.getName().equals("evaluateJavascript")) js.add((String) a[0]);
                return m.getReturnType() == boolean.class ? false : null;
            });
        this.webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { CordovaWebView.class }, (proxy, m, a) -> {
                switch (m.getName()) {
                    case "sendPluginResult":
                        queue((String) a[1]).add((PluginResult) a[0]);
                        return null;
                    case "sendJavascript": case "loadUrl":
                        js.add((String) a[0]);
                        return null;
                    case "setButtonPlumbedToJs":
                        plumbed.put((Integer) a[0], (Boolean) a[1]);
                        return null;
                    case "isButtonPlumbedToJs": return plumbed.getOrDefault(a[0], false);
                    case "getPluginManager": return pm[0];
                    case "getPreferences": return prefs;
                    case "getContext": return activity;
                    case "getView": return view;
                    case "getEngine": return engine;
                    case "isInitialized": return true;
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == a[0];
                    case "toString": return "Host.webView";
                }
                Class<?> t = m.getReturnType();
                return t == boolean.class ? false : t == int.class ? 0 : null;
            });
        this.plugins = pm[0] = new PluginManager(webView, cordova, features());
        cordova.onCordovaInit(plugins);
        plugins.init();
        idle();
    }

    /** The features that plugin.xml declares for Android. */
    public static List<PluginEntry> features() {
        List<PluginEntry> out = new ArrayList<>();
        try {
            NodeList fs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("plugin.xml")).getElementsByTagName("feature");
            for (int i = 0; i < fs.getLength(); i++) {
                Element f = (Element) fs.item(i);
                String cls = null;
                boolean onload = false;
                NodeList ps = f.getElementsByTagName("param");
                for (int j = 0; j < ps.getLength(); j++) {
                    Element p = (Element) ps.item(j);
                    if (p.getAttribute("name").equals("android-package")) cls = p.getAttribute("value");
                    if (p.getAttribute("name").equals("onload")) onload = p.getAttribute("value").equals("true");
                }
                out.add(new PluginEntry(f.getAttribute("name"), cls, onload));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private BlockingQueue<PluginResult> queue(String id) {
        return results.computeIfAbsent(id, k -> new LinkedBlockingQueue<>());
    }

    /** Registers the documents-provider stand-in, as the system has its own. */
    public static void documents() {
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    /**
     * Answers the folder picker that a plug-in started, as the system does: the tree of the
     * folder `sub` of the documents stand-in, made if it is missing.
     */
    public Uri pick(String sub) {
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        new File(FolderDocumentsProvider.base(), sub).mkdirs();
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY,
            FolderDocumentsProvider.ROOT_ID + "/" + sub);
        cordova.onActivityResult(asked.requestCode, Activity.RESULT_OK,
            new Intent().setData(tree).addFlags(asked.intent.getFlags()));
        return tree;
    }

    /** Runs what the plug-ins posted to the main thread. */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls service.action(args) as cordova.exec does from JS. */
    public Call exec(String service, String action, Object... args) {
        JSONArray a = new JSONArray();
        for (Object o : args) a.put(o);
        String id = service + ids.incrementAndGet();
        queue(id);
        plugins.exec(service, action, id, a.toString());
        return new Call(id);
    }

    /** One callback id: the results that it receives, in order. */
    public class Call {
        public final String id;

        Call(String id) { this.id = id; }

        /** The next result, waiting up to 20 s while the main thread runs. */
        public PluginResult next() { return next(20000); }

        public PluginResult next(long ms) {
            long end = System.currentTimeMillis() + ms;
            try {
                while (true) {
                    idle();
                    PluginResult r = queue(id).poll(10, TimeUnit.MILLISECONDS);
                    if (r != null) return r;
                    if (System.currentTimeMillis() > end) return null;
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The next result that carries data, passing the NO_RESULT that keeps a channel open. */
        public PluginResult event() {
            PluginResult r;
            do { r = next(); } while (r != null && r.getStatus() == PluginResult.Status.NO_RESULT.ordinal());
            assertNotNull("no result on " + id, r);
            return r;
        }

        /** The next result, which must be OK, as a JSON object. */
        public JSONObject json() throws Exception {
            return new JSONObject(ok().getMessage());
        }

        public PluginResult ok() {
            PluginResult r = event();
            assertEquals(r.getMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
            return r;
        }

        /** The result that closes the callback, passing the events kept open before it. */
        public PluginResult last() {
            PluginResult r;
            do { r = event(); } while (r.getKeepCallback());
            return r;
        }

        /** The closing result, which must be an error: its message. */
        public String error() {
            PluginResult r = last();
            assertEquals(r.getMessage(), PluginResult.Status.ERROR.ordinal(), r.getStatus());
            return r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
        }
    }
}
