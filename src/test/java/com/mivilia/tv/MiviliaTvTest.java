/*
 * Drives the MiviliaTv plug-in under Robolectric, with the Watch Next provider registered for the
 * TV authority and the leanback feature switched on or off to act as a TV or a phone. Tests
 * publish items and read the rows back through the content resolver, send keys to the web view and
 * check the JavaScript it fires, and check the intents the plug-in starts for links, sharing and
 * outside players. The last test covers links that arrive at launch and later through new intents.
 */
package com.mivilia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.mivilia.Host;
import com.mivilia.stubs.WatchNextProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiviliaTvTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        // Registers the provider under TvContract.AUTHORITY before each test, so the plug-in's
        // writes and rows() both reach it.
        Robolectric.buildContentProvider(WatchNextProvider.class).create(TvContract.AUTHORITY);
    }

    /**
     * The leanback flag is set before the Host is built; true makes the package manager report a
     * TV.
     */
    private static Host tv(boolean leanback) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, leanback);
        return new Host();
    }

    /**
     * Lets queued work run, then takes the next activity start recorded for the host's activity,
     * or null if there is none.
     */
    private Intent started(Host h) {
        Host.idle();
        return shadowOf(h.activity).getNextStartedActivity();
    }

    private static JSONObject item(String id, String title) throws Exception {
        // The position of 90,000 lies past the 60,000 duration, so publish has to clamp it, as
        // watchNextRowOnTv checks.
        return new JSONObject().put("id", id).put("title", title).put("link", "mivilia://watch/" + id)
            .put("duration", 60000).put("position", 90000);
    }

    /** Title → last playback position of the Watch Next rows. */
    private JSONObject rows() throws Exception {
        JSONObject o = new JSONObject();
        try (Cursor c = app.getContentResolver().query(TvContract.WatchNextPrograms.CONTENT_URI, null, null, null, null)) {
            // Titles key the result, so each test keeps its titles distinct.
            while (c.moveToNext())
                o.put(c.getString(c.getColumnIndexOrThrow(TvContract.WatchNextPrograms.COLUMN_TITLE)),
                    c.getLong(c.getColumnIndexOrThrow(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS)));
        }
        return o;
    }

    @Test public void watchNextRowOnTv() throws Exception {
        Host h = tv(true);
        assertEquals("1", h.exec("MiviliaTv", "available").ok().getMessage());
        h.exec("MiviliaTv", "publish", new JSONArray().put(item("a", "Uno")).put(item("b", "Dos"))).ok();
        JSONObject r = rows();
        assertEquals(2, r.length());
        assertEquals("the position is clamped to the duration", 60000, r.getLong("Uno"));
        // Publishing only item a replaces the whole set: row b goes, and a's new title is the only
        // row, still clamped to 60000.
        h.exec("MiviliaTv", "publish", new JSONArray().put(item("a", "Uno bis"))).ok();
        assertEquals("{\"Uno bis\":60000}", rows().toString());
        JSONArray many = new JSONArray();
        // 15 items are published, but only 12 rows are kept.
        for (int i = 0; i < 15; i++) many.put(item("m" + i, "T" + i));
        h.exec("MiviliaTv", "publish", many).ok();
        assertEquals(12, rows().length());
        h.exec("MiviliaTv", "clear").ok();
        assertEquals(0, rows().length());
    }

    @Test public void menuAndVoiceKeysOnTv() throws Exception {
        Host h = tv(true);
        assertEquals(Boolean.TRUE, h.plumbed.get(KeyEvent.KEYCODE_MENU));
        // The search key's press is consumed but fires nothing yet; the voicekey event follows
        // only its release.
        assertTrue(h.webView.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
        Host.idle();
        assertTrue(h.js.isEmpty());
        h.webView.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        Host.idle();
        assertEquals("cordova.fireDocumentEvent('voicekey')", h.js.get(0));
        // A key the plug-in does not handle is not consumed.
        assertFalse(h.webView.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    }

    @Test public void phoneWritesNothing() throws Exception {
        Host h = tv(false);
        assertEquals("0", h.exec("MiviliaTv", "available").ok().getMessage());
        h.exec("MiviliaTv", "publish", new JSONArray().put(item("a", "Uno"))).ok();
        assertEquals(0, rows().length());
        assertTrue(h.plumbed.isEmpty());
    }

    @Test public void urlsSharingAndPlayers() throws Exception {
        Host h = tv(false);
        h.exec("MiviliaTv", "openUrl", "https://example.org/a").ok();
        Intent view = started(h);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        // A javascript: address is refused with bad_url instead of being opened.
        assertEquals("bad_url", h.exec("MiviliaTv", "openUrl", "javascript:alert(1)").error());

        h.exec("MiviliaTv", "share", "Mira", "https://example.org/x").ok();
        Intent chooser = started(h);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser whose inner intent carries the URL as EXTRA_TEXT.
        assertEquals("https://example.org/x", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            .getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("empty", h.exec("MiviliaTv", "share", "Mira", "").error());

        // Each package gets a launcher activity, so the package manager reports both as installed.
        for (String pkg : new String[] { "org.xbmc.kodi", "org.videolan.vlc" }) {
            ComponentName c = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        }
        JSONArray players = new JSONArray(h.exec("MiviliaTv", "players").ok().getMessage());
        // Both are listed, VLC first and Kodi second, with the package name as id.
        assertEquals(2, players.length());
        assertEquals("VLC", players.getJSONObject(0).getString("name"));
        assertEquals("org.xbmc.kodi", players.getJSONObject(1).getString("id"));

        // With a package given, the intent goes straight to it, carrying the mime type and 5000 as
        // the position extra.
        h.exec("MiviliaTv", "openVideo", "http://127.0.0.1/v.mkv", "Peli", "video/x-matroska", 5000, "org.videolan.vlc").ok();
        Intent vlc = started(h);
        assertEquals("org.videolan.vlc", vlc.getPackage());
        assertEquals("video/x-matroska", vlc.getType());
        assertEquals(5000, vlc.getIntExtra("position", -1));
        h.exec("MiviliaTv", "openVideo", "http://127.0.0.1/v.mp4", "Peli", "", 0, "").ok();
        Intent inner = started(h).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/*", inner.getType());
        assertFalse(inner.hasExtra("position"));
    }

    @Test public void launchAndLaterLinks() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tvlinks.example/link/42"));
        // The host is built on an activity launched with a link.
        Host h = new Host(Robolectric.buildActivity(AppCompatActivity.class, launch).setup().get());
        assertEquals("https://tvlinks.example/link/42", h.exec("MiviliaTv", "launchLink").ok().getStrMessage());
        // The launch link is handed out only once; a second call gives an empty string.
        assertEquals("", h.exec("MiviliaTv", "launchLink").ok().getStrMessage());
        // links stays open and receives later links as events.
        Host.Call links = h.exec("MiviliaTv", "links");
        h.plugins.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/link/1")));
        h.plugins.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mivilia://watch/7")));
        // The event read is the mivilia link, so the https link from the other host was not
        // delivered before it.
        assertEquals("mivilia://watch/7", links.event().getStrMessage());
    }
}
