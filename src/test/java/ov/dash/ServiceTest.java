/*
 * Exercises DashService end to end under Robolectric: each test builds a fresh Host, configures
 * it, starts the service, then drives signals, displays, broadcasts, front apps or media and
 * checks the effects through page scripts, loaded URLs, logs, files and static state. Host.js is a
 * shared list of strings that the helpers scan under its own lock. data() parses the newest
 * window.onData call of a page, and loads() counts its load entries. Tests compare counts taken
 * before and after an action rather than absolute totals, and down() closes the Host after every
 * test.
 */
package ov.dash;

import android.content.Context;
import android.media.session.PlaybackState;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ov.dash.stubs.Host;
import ov.dash.stubs.Vehicle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** DashService's jobs, with the stand-ins of stubs/ in place of the car. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private Host h;

    @Before public void up() throws Exception { h = new Host(); }

    @After public void down() { h.close(); }

    /** the newest snapshot handed to window.onData of a page */
    static JSONObject data(String page) throws Exception {
        // Prefix of an entry such as js ui-main.html: window.onData&&window.onData({...}); the
        // JSON is everything after this prefix except the last character, the closing parenthesis
        // that the substring drops.
        String p = "js " + page + ": window.onData&&window.onData(";
        synchronized (Host.js) {
            // Walking down from size()-1 returns the newest matching entry first; holding the
            // list's lock keeps size() and get() consistent with any appender that synchronizes on
            // the same list.
            for (int i = Host.js.size() - 1; i >= 0; i--)
                if (Host.js.get(i).startsWith(p)) {
                    String s = Host.js.get(i);
                    return new JSONObject(s.substring(p.length(), s.length() - 1));
                }
        }
        // With no snapshot yet the result is an empty object, so opt() yields null and seen()
        // keeps waiting instead of failing on a parse.
        return new JSONObject();
    }

    static int loads(String page) {
        int n = 0;
        // Counts entries of the form load: <url> whose URL, once the regex cuts off any query
        // string, ends with the page; for example load: .../ovdash/ui-main.html?cropped=1 counts
        // for ui-main.html.
        synchronized (Host.js) { for (String s : Host.js) if (s.startsWith("load: ") && s.replaceAll("\\?.*", "").endsWith(page)) n++; }
        return n;
    }

    /** lets the service's loop run until the snapshot on a page holds key = v */
    static void seen(Host h, String page, String key, Object v) {
        // The match uses equals on the parsed value, so the boxed type must agree with what
        // JSONObject holds, since Integer 30 never equals Double 30.0. A parse error counts as not
        // seen yet, and after 5000 the assertion fails with key=value as its message.
        assertTrue(key + "=" + v, h.passUntil(() -> { try { return v.equals(data(page).opt(key)); } catch (Exception e) { return false; } }, 5000));
    }

    private boolean logged(String text) {
        // Rescans Robolectric's captured log for the OVDASH tag on each poll, for up to 10000, and
        // reports whether any message contains the text.
        return h.until(() -> { for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("OVDASH")) if (l.msg.contains(text)) return true; return false; }, 10000);
    }

    /**
     * Four screens: a missing page on display 0, a named cluster with height 300 on display 1 that
     * does not exist yet, a disabled page, and a second cluster on display 2. Expected results are
     * a fallback to ui-main.html with cropped=1, no WebView for the disabled entry, and a cluster
     * page on display 1 once that display is added, carrying _slot and _h from its entry.
     */
    @Test public void overlaysPerEnabledScreenWithFallbacksAndAWaitedDisplay() throws Exception {
        h.config("{\"overlayClickable\":true,\"screens\":[{\"display\":0,\"html\":\"nope.html\"},"
                + "{\"display\":1,\"html\":\"ui-cluster.html\",\"height\":300,\"name\":\"dash\"},"
                + "{\"display\":0,\"enabled\":false,\"html\":\"off.html\"},"
                + "{\"display\":2,\"html\":\"ui-cluster.html\",\"name\":\"rear\"}]}");
        h.startService();
        WebView main = Host.web("ui-main.html");
        assertTrue("missing page falls back to ui-main.html", main.isAttachedToWindow());
        assertTrue(shadowOf(main).getLastLoadedUrl().endsWith("/ovdash/ui-main.html?cropped=1"));
        assertNull(Host.web("off.html"));
        assertNull("display 1 is not there yet", Host.web("ui-cluster.html"));
        assertEquals(1, h.addDisplay());
        WebView cluster = Host.web("ui-cluster.html");
        assertEquals(1, cluster.getContext().getDisplay().getDisplayId());
        assertTrue(cluster.isAttachedToWindow());
        seen(h, "ui-cluster.html", "_slot", "dash");
        assertEquals(300, data("ui-cluster.html").getInt("_h"));
        // The fallback page's slot comes from the missing file's name without its extension:
        // nope.html gives nope.
        assertEquals("nope", data("ui-main.html").getString("_slot"));

        h.broadcast("ov.dash.stop");
        // Counted after the stop, so only a load caused by adding display 2, the rear screen's
        // display, could raise it.
        int n = loads("ui-cluster.html");
        assertEquals(2, h.addDisplay());
        assertEquals("a stopped service waits for no display", n, loads("ui-cluster.html"));
    }

    /**
     * With no config, ui-main.html is attached only while the launcher package is in front, and it
     * follows each change in both directions.
     */
    @Test public void desktopOnlyScreenFollowsTheLauncher() {
        h.startService();
        WebView w = Host.web("ui-main.html");
        assertFalse(w.isAttachedToWindow());
        h.front("com.zone.hmi.launcher");
        assertTrue(w.isAttachedToWindow());
        h.front("com.example.maps");
        assertFalse(w.isAttachedToWindow());
        h.front("com.zone.hmi.launcher");
        assertTrue(w.isAttachedToWindow());
    }

    @Test public void signalsReachTheSnapshotByPushOrElseByPolling() throws Exception {
        h.startService();
        // Waiting for the subscribe=true log line first means pushCount is read after
        // subscription, so exactly the two signals sent next are counted.
        assertTrue(logged("subscribe=true"));
        long pushes = Signals.pushCount.get();
        h.signal("common", "SPEED", 42.5f);
        h.signal("bms", "BMS_SOC_PERCENT", 66f);
        assertEquals(pushes + 2, Signals.pushCount.get());
        seen(h, "ui-main.html", "SPEED", 42.5);
        assertEquals(66, data("ui-main.html").getInt("BMS_SOC_PERCENT"));

        h.service.destroy();
        // On the second start, subscription is refused and logged as false, yet SPEED still
        // reaches the snapshot while BMS_SOC_PERCENT still reads 66.
        Vehicle.refuseSubscribe = true;
        h.startService();
        assertTrue(logged("subscribe=false"));
        h.signal("common", "SPEED", 12f);
        seen(h, "ui-main.html", "SPEED", 12);
        assertEquals(66, data("ui-main.html").getInt("BMS_SOC_PERCENT"));
    }

    @Test public void tripStoreOnUsbIsTrimmedAndBackedUpAtStart() throws Exception {
        File usb = new File(h.app.getCacheDir(), "usb");
        h.mountUsb(usb);
        File db = new File(usb, "ovdash/ovdash.db");
        TripStore old = new TripStore();
        assertTrue(old.open(db));
        // Ten days back is older than the seven tripRetainDays set below, so the trip recorded
        // between these two gear changes falls outside retention at start.
        long t0 = System.currentTimeMillis() - 10 * 86_400_000L;
        old.onGear(5, t0, 0, 15000, 80000, 0);
        old.onGear(2, t0 + 60_000, 3000, 15000, 79000, 0);
        old.close();
        h.config("{\"tripStorage\":\"usb\",\"tripRetainDays\":7}");
        h.startService();
        assertEquals(db, DashService.trips().file());
        assertEquals(0, new JSONObject(DashService.trips().trips(1, 20)).getInt("total"));
        // The store holds zero trips, yet trips.jsonl in the backup directory has exactly one
        // line, a record with schema 8.
        List<String> backup = Files.readAllLines(new File(Paths.backupDir(), "trips.jsonl").toPath());
        assertEquals(1, backup.size());
        assertEquals(8, new JSONObject(backup.get(0)).getInt("schema"));
    }

    @Test public void httpFeedServesTheLatestSnapshot() throws Exception {
        h.config("{\"httpEnabled\":true,\"httpPort\":18765}");
        h.startService();
        h.signal("common", "SPEED", 30f);
        seen(h, "ui-main.html", "SPEED", 30);
        // The reply begins with the status and content type; the JSON body is parsed from the
        // first brace onward.
        String r = Host.http(18765, "/");
        assertTrue(r, r.startsWith("200 application/json"));
        assertEquals(30, new JSONObject(r.substring(r.indexOf('{'))).getInt("SPEED"));
    }

    @Test public void editingConfigOrAPageReloads() throws Exception {
        h.startService();
        int n = loads("ui-main.html");
        h.write("ui-main.html", "<html>v2</html>");
        // Both effects arrive asynchronously, so each is polled for up to 10000: the page is
        // loaded again, and the new refresh value shows in the live config.
        assertTrue(h.until(() -> loads("ui-main.html") > n, 10000));
        h.config("{\"refresh\":650}");
        assertTrue(h.until(() -> DashService.config().refresh == 650, 10000));
    }

    @Test public void broadcastActionsScanConfigAndStop() throws Exception {
        h.startService();
        h.signal("common", "SPEED", 42f);
        h.broadcast("ov.dash.scan");
        File scan = new File(Host.root(), "scan.txt");
        assertTrue(h.until(() -> scan.length() > 0, 10000));
        // The scan file is written after the broadcast, so its length is polled before its lines
        // are read; the expected line carries the 42 SPEED value sent above.
        assertTrue(Files.readAllLines(scan.toPath()).contains("SPEED|3|vehicleCommon|42.0"));

        int n = loads("ui-main.html");
        File tmp = new File(Host.root(), "config.tmp");   // moved in: no CLOSE_WRITE, so no full reload
        Files.write(tmp.toPath(), "{\"refresh\":900,\"screens\":[]}".getBytes());
        Files.move(tmp.toPath(), new File(Host.root(), "config.json").toPath(), StandardCopyOption.ATOMIC_MOVE);
        // Because the move raises no close-write event, this broadcast makes the service read the
        // file. Refresh 900 applies at once, screens reports 2 although the file lists none, and
        // ui-main.html is not loaded again.
        h.broadcast("ov.dash.config");
        assertEquals(900, DashService.config().refresh);
        assertEquals(2, DashService.config().screens.size());
        assertEquals(n, loads("ui-main.html"));

        h.broadcast("ov.dash.stop");
        // Stopping clears the static config, which other tests also use to tell that the service
        // is down.
        assertNull(DashService.config());
    }

    @Test public void watchdogRestartsAStalledServiceAndStartsADeadOne() throws Exception {
        h.startService();
        android.content.SharedPreferences p = h.app.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        assertTrue("the loop writes its heartbeat", h.until(() -> p.getLong("hb", 0) > 0, 10000));
        DashService first = h.service.get();
        // Zeroing the hb heartbeat in the cfg preferences makes the service look stalled; after
        // the watchdog runs and 1500 pass, a different DashService instance must be current.
        p.edit().putLong("hb", 0).commit();
        h.watchdog();
        h.pass(1500);
        assertNotSame(first, h.service.get());
        assertNotNull(DashService.config());

        h.broadcast("ov.dash.stop");
        assertNull(DashService.config());
        // After a stop, the watchdog starts the service again, so config is non-null once more.
        h.watchdog();
        assertNotNull(DashService.config());
    }

    /**
     * Before start, the legacy external-files directory holds an old keys.txt and a user page, and
     * the update preferences record version 1.0.27 with an apk path. Start must bring the page
     * into the data root, replace keys.txt with one that lists GEAR, place ui-cluster.html in the
     * download directory, reach the all-clear permission state, and drop the pending ver entry
     * within the time passed.
     */
    @Test public void startMigratesSyncsAssetsFixesPermsAndSettlesUpdate() throws Exception {
        File legacy = h.app.getExternalFilesDir(null);
        Files.write(new File(legacy, "keys.txt").toPath(), "OLD|common\n".getBytes());
        Files.write(new File(legacy, "mine.html").toPath(), "<html></html>".getBytes());
        h.app.getSharedPreferences("update", 0).edit().putString("ver", "1.0.27")
                .putString("apk", new File(h.app.getCacheDir(), "ovdash.apk").getAbsolutePath()).commit();
        h.startService();
        assertTrue(new File(Host.root(), "mine.html").exists());
        String keys = new String(Files.readAllBytes(new File(Host.root(), "keys.txt").toPath()), "UTF-8");
        assertTrue("a new version syncs keys.txt over the migrated one", keys.contains("GEAR|common"));
        assertTrue(new File(Paths.downloadDir(), "ui-cluster.html").exists());
        h.pass(5200);
        assertTrue(h.until(() -> "全部正常".equals(Perms.state()), 15000));
        h.pass(15000);
        assertFalse(h.app.getSharedPreferences("update", 0).contains("ver"));
    }

    /**
     * TopWatcher is driven here without starting the service. A front change to another app sets
     * topPkg and runs onChange once, and the app's own package changes neither. The launcher sets
     * topAppPkg and clears hasAppWindow.
     */
    @Test public void topWatcherTracksTheFrontAppAndRunsOnChange() {
        int[] n = {0};
        TopWatcher.onChange = () -> n[0]++;
        h.front("com.example.maps");
        assertEquals("com.example.maps", TopWatcher.topPkg);
        assertTrue("its window is the top app window", TopWatcher.hasAppWindow);
        assertEquals(1, n[0]);
        h.front("ov.dash");
        assertEquals("own windows are ignored", "com.example.maps", TopWatcher.topPkg);
        assertEquals(1, n[0]);
        h.front("com.zone.hmi.launcher");
        assertEquals("com.zone.hmi.launcher", TopWatcher.topAppPkg);
        assertFalse("the launcher is no app window", TopWatcher.hasAppWindow);
    }

    /**
     * The first title comes from the media center with source bt, and Song B shows without a new
     * action because that source keeps being polled. Clearing it hands over to a media session
     * whose state 3 is PlaybackState.STATE_PLAYING, and disconnecting the listener clears
     * MediaListener.title.
     */
    @Test public void nowPlayingFromTheMediaCenterAndFromMediaSessions() throws Exception {
        h.startService();
        h.media.play("bt", "Song A", "Artist A", "Album A", 200000);
        seen(h, "ui-main.html", "mediaTitle", "Song A");
        assertEquals("Artist A", data("ui-main.html").getString("mediaArtist"));
        assertEquals("bt", data("ui-main.html").getString("mediaSource"));
        h.media.play("bt", "Song B", "Artist A", "Album A", 200000);
        seen(h, "ui-main.html", "mediaTitle", "Song B");   // polled without the mc action

        h.media.play("", null, null, null, 0);
        h.session("Song C", "Artist C", PlaybackState.STATE_PLAYING);
        seen(h, "ui-main.html", "mediaTitle", "Song C");
        assertEquals(3, data("ui-main.html").getInt("mediaPlaying"));
        h.listener.onListenerDisconnected();
        assertNull(MediaListener.title);
    }
}
