/*
 * Drives the settings page's bridge the way its script does: each test opens Main through Host and
 * calls bridge methods by name with h.call. Results come back either as return values or as
 * window.<callback>(...) scripts evaluated in ui-settings.html. js() finds the newest such script,
 * and await() polls for up to 15000 until it contains the expected text, so asynchronous jobs are
 * judged by their latest callback. In these tests, a callback's trailing boolean is true alongside
 * failure or missing-item texts and false alongside success texts.
 */
package ov.dash;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ov.dash.stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings page's jobs, through Main's window.dash bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Host h;

    @Before public void up() throws Exception {
        h = new Host();
        // Opening Main before every test also starts DashService, which the first test asserts
        // through its non-null config.
        h.openMain();
    }

    @After public void down() { h.close(); }

    /** the newest script evaluated in the settings page that starts with window.<cb> */
    static String js(String cb) {
        synchronized (Host.js) {
            for (int i = Host.js.size() - 1; i >= 0; i--)
                if (Host.js.get(i).startsWith("js ui-settings.html: window." + cb)) return Host.js.get(i);
        }
        return null;
    }

    private String await(String cb, String text) {
        // js(cb) is read again after the wait, so if a newer callback lands in between, that newer
        // text is what gets returned.
        assertTrue(cb + " " + text, h.until(() -> js(cb) != null && js(cb).contains(text), 15000));
        return js(cb);
    }

    @Test public void openStartsServiceLoadsPageAsksLocationAndHidesDisplay0() {
        assertNotNull("Main started DashService", DashService.config());
        assertEquals("file:///android_asset/ui-settings.html", shadowOf(Host.web("ui-settings.html")).getLastLoadedUrl());
        // The first permission Main requests is fine location.
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(h.main.get()).getLastRequestedPermission().requestedPermissions[0]);
        h.front("com.zone.hmi.launcher");
        assertTrue(Host.web("ui-main.html").isAttachedToWindow());
        h.front("ov.dash");
        // The display 0 page is attached while the launcher is in front, but it detaches once the
        // app's own package comes to the front.
        assertFalse("display 0 hides while Main is visible", Host.web("ui-main.html").isAttachedToWindow());
    }

    @Test public void infoShowsStatus() throws Exception {
        // By default the trip store is open at ovdash.db in the data root, ADB is reachable, no
        // USB drive is mounted, the version reads 1.0.27, and the config text lists two screens.
        JSONObject o = new JSONObject((String) h.call("info"));
        assertEquals(Host.root().getAbsolutePath(), o.getString("root"));
        assertTrue(o.getBoolean("tripOpen"));
        assertEquals(new File(Host.root(), "ovdash.db").getAbsolutePath(), o.getString("tripDb"));
        assertTrue(o.getBoolean("adb"));
        assertFalse(o.getBoolean("usb"));
        assertEquals("1.0.27", o.getString("ver"));
        assertEquals(2, new JSONObject(o.getString("config")).getJSONArray("screens").length());
        h.adbd.close();
        // After the daemon closes, the next info call already reports adb as false.
        assertFalse(new JSONObject((String) h.call("info")).getBoolean("adb"));
    }

    @Test public void saveWritesConfigAndTheServiceTakesIt() throws Exception {
        // An empty return means success: refresh 700 reaches the running service at once, and
        // httpPort 9000 is persisted to config.json. Broken JSON returns text naming JSONException
        // and leaves the saved refresh at 700.
        assertEquals("", h.call("save", "{\"refresh\":700,\"httpPort\":9000}", false));
        assertEquals(700, DashService.config().refresh);
        assertEquals(9000, Config.load(new File(Host.root(), "config.json")).httpPort);
        assertTrue(String.valueOf(h.call("save", "{refresh:", true)).contains("JSONException"));
        assertEquals(700, Config.load(new File(Host.root(), "config.json")).refresh);

        h.call("inputNumber", "刷新间隔", "500", "onNum");
        // The dialog's EditText starts with the given value 500; answering 800 sends the string
        // back quoted to window.onNum.
        assertEquals("500", ((EditText) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).getText().toString());
        h.answer("800");
        assertTrue(js("onNum").endsWith("window.onNum&&window.onNum(\"800\")"));
    }

    @Test public void adbSwitchesOffAndCannotComeBackWithoutIt() throws Exception {
        assertEquals(true, h.call("adbOn"));
        h.call("permRefresh");                 // the first ADB call leaves the app's key in place
        await("onPermsSilent", "缺少");
        // Switching off succeeds and its callback ends with false. Switching on again then fails
        // with true, and adbOn stays false.
        h.call("setAdb", false);
        assertTrue(await("onAdb", "ADB 已关闭").endsWith(",false)"));
        assertEquals(false, h.call("adbOn"));
        h.call("setAdb", true);
        assertTrue(await("onAdb", "操作失败").endsWith(",true)"));
    }

    @Test public void fixPermsGrantsWhatIsMissing() throws Exception {
        // Allowing the overlay op beforehand leaves three missing items; fixPerms grants them,
        // registering TopWatcher as the accessibility service and MediaListener as the
        // notification listener, and a second fixPerms reports everything ready.
        h.adbd.run("appops set ov.dash SYSTEM_ALERT_WINDOW allow");
        h.call("permRefresh");
        assertTrue(await("onPermsSilent", "缺少：使用情况访问 无障碍 通知监听").endsWith(",true)"));
        h.call("fixPerms");
        assertTrue(await("onPerms", "已修复：使用情况访问 无障碍 通知监听").endsWith(",false)"));
        assertEquals("全部正常", h.call("permState"));
        assertEquals("ov.dash/ov.dash.TopWatcher", h.adbd.run("settings get secure enabled_accessibility_services").trim());
        assertEquals("ov.dash/ov.dash.MediaListener", h.adbd.run("settings get secure enabled_notification_listeners").trim());
        h.call("fixPerms");
        await("onPerms", "权限已就绪");

        h.adbd.close();
        // With the daemon closed, fixPerms reports that ADB cannot connect, flagged true.
        h.call("fixPerms");
        assertTrue(await("onPerms", "ADB 无法连接").endsWith(",true)"));
    }

    @Test public void updateDownloadsInstallsAndSettlesAfterRestart() throws Exception {
        h.call("checkUpdate");
        // With no update address configured, checkUpdate fails at once with true.
        assertTrue(await("onUpdate", "未设置更新地址").endsWith(",true)"));

        // The configured installer goes to pm install as -i, and the daemon records the entry as
        // path plus installer=. Offering the running 1.0.27 installs nothing, while offering
        // 1.0.28 installs from ovdash.apk in the public Downloads directory.
        h.config("{\"installInstaller\":\"com.zone.store\"}");
        h.offerUpdate("1.0.27");
        h.call("checkUpdate");
        await("onUpdate", "已是最新版本 1.0.27");
        assertTrue(h.adbd.installs().isEmpty());

        h.offerUpdate("1.0.28");
        h.call("checkUpdate");
        await("onUpdate", "正在安装");
        assertTrue(h.until(() -> !h.adbd.installs().isEmpty(), 15000));
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ovdash.apk");
        assertEquals(apk.getAbsolutePath() + " installer=com.zone.store", h.adbd.installs().get(0));

        // the install replaced the app: after the restart the pending version is settled
        PackageInfo pi = shadowOf(h.app.getPackageManager()).getInternalMutablePackageInfo("ov.dash");
        // Once the package's versionName equals the pending 1.0.28, checkPending treats the
        // install as done: it deletes the apk and clears the ver entry.
        pi.versionName = "1.0.28";
        Updater.checkPending(h.app);
        assertFalse(apk.exists());
        assertFalse(h.app.getSharedPreferences("update", 0).contains("ver"));
    }

    @Test public void pendingInstallIsRetriedOnceThenGivenUp() throws Exception {
        File apk = new File(h.app.getCacheDir(), "ovdash.apk");
        // One byte is enough, because pm install accepts any non-empty regular file.
        Files.write(apk.toPath(), new byte[]{1});
        Updater.installFile(h.app, apk, "1.0.27", true, null);   // adbinstall: no version comparison
        assertEquals(1, h.adbd.installs().size());
        // Pending ver 1.0.29 differs from the installed version. The first checkPending therefore
        // installs again, giving a second entry, and the next call gives up, clearing ver but
        // keeping the apk.
        h.app.getSharedPreferences("update", 0).edit().putString("ver", "1.0.29").commit();
        Updater.checkPending(h.app);
        assertTrue(h.until(() -> h.adbd.installs().size() == 2, 15000));
        Updater.checkPending(h.app);
        assertFalse(h.app.getSharedPreferences("update", 0).contains("ver"));
        assertTrue(apk.exists());
    }

    @Test public void backupThenImportBringsFilesBackAndRestarts() throws Exception {
        // backupAll writes keys.txt, trips.jsonl and a non-empty ovdash.db into the backup
        // directory. importAll brings back the deleted keys.txt, then restarts the service, seen
        // after 1500 as a new instance with an open trip store.
        assertEquals("", h.call("backupAll"));
        File dest = Paths.backupDir();
        assertTrue(new File(dest, "keys.txt").exists());
        assertTrue(new File(dest, "trips.jsonl").exists());
        assertTrue(new File(dest, "ovdash.db").length() > 0);
        File keys = new File(Host.root(), "keys.txt");
        assertTrue(keys.delete());
        DashService before = h.service.get();
        assertEquals("", h.call("importAll"));
        assertTrue(keys.exists());
        assertTrue(new File(Host.root(), "ovdash.db").length() > 0);
        h.pass(1500);
        assertNotSame("ov.dash.restart started a new service", before, h.service.get());
        assertTrue(DashService.trips().isOpen());
    }

    /**
     * A drive: trip meter 20 and consumption 15 in gear 2, the meter back to 0, then gear 5, speed
     * 40, a GPS fix, the meter at 2 and SOC from 80 to 78, and gear 2 again. Each seen() waits
     * until the service has taken a gear or speed change before the next signal goes out.
     */
    @Test public void tripHistoryAfterADrive() throws Exception {
        h.signal("common", "IPK_TRIPMETER_TRIP1", 20f);
        h.signal("common", "IPK_AVERAGE_PC_AEC1", 15f);
        h.signal("bms", "BMS_SOC_PERCENT", 80f);
        h.signal("common", "GEAR", 2f);
        ServiceTest.seen(h, "ui-main.html", "GEAR", 2);
        h.signal("common", "IPK_TRIPMETER_TRIP1", 0f);   // the meter resets before D
        h.signal("common", "GEAR", 5f);
        ServiceTest.seen(h, "ui-main.html", "GEAR", 5);
        h.signal("common", "SPEED", 40f);
        h.gps(31.2304, 121.4737, 11f);
        h.signal("common", "IPK_TRIPMETER_TRIP1", 2f);
        h.signal("bms", "BMS_SOC_PERCENT", 78f);
        ServiceTest.seen(h, "ui-main.html", "SPEED", 40);
        h.signal("common", "GEAR", 2f);
        ServiceTest.seen(h, "ui-main.html", "GEAR", 2);

        JSONObject list = new JSONObject((String) h.call("trips", 1, 20));
        assertEquals(1, list.getInt("total"));
        JSONObject t = list.getJSONArray("rows").getJSONObject(0);
        assertEquals(2.0, t.getDouble("odo"), 1e-9);
        assertEquals(300.0, t.getDouble("wh"), 1e-9);          // 2 km x 15 kWh/100km
        assertEquals(80.0, t.getDouble("soc_a"), 1e-9);
        assertEquals(78.0, t.getDouble("soc_b"), 1e-9);
        // dayOf turns the trip's start time into the day key that tripDay echoes back.
        int day = TripStore.dayOf(t.getLong("start"));
        JSONObject detail = new JSONObject((String) h.call("tripDetail", t.getLong("id"), 1));
        assertEquals(t.getLong("id"), detail.getJSONObject("trip").getLong("id"));
        // Flushing runs before the day and track queries so that the points recorded during the
        // drive are in the store when they are read.
        DashService.trips().flush();
        JSONObject d = new JSONObject((String) h.call("tripDay", day, 1));
        assertEquals(day, d.getInt("day"));
        assertTrue(d.getJSONArray("points").length() > 0);
        assertEquals(1, new JSONObject((String) h.call("tripStats", 30)).getJSONArray("rows").getJSONObject(0).getInt("n"));
        JSONArray track = new JSONObject((String) h.call("tripTrack", day, 20)).getJSONArray("points");
        // Track points carry latitude as an integer scaled by 1e7: 31.2304 becomes 312304000.
        assertEquals(312304000, track.getJSONArray(track.length() - 1).getInt(0));
    }

    /**
     * A page under skins on the mounted drive lists last, named by its path relative to the drive
     * and labelled with the drive's shelf name. Its size is 13, the byte length of <html></html>,
     * while the first entry belongs to the data directory.
     */
    @Test public void pageListShowsHtmlOnTheShelves() throws Exception {
        File usb = new File(h.app.getCacheDir(), "usb");
        new File(usb, "skins").mkdirs();
        Files.write(new File(usb, "skins/night.html").toPath(), "<html></html>".getBytes());
        h.mountUsb(usb);
        JSONArray pages = new JSONArray((String) h.call("pagesJson"));
        JSONObject last = pages.getJSONObject(pages.length() - 1);
        assertEquals("skins/night.html", last.getString("name"));
        assertEquals("U盘", last.getString("dir"));
        assertEquals(13, last.getLong("size"));
        assertEquals("数据目录", pages.getJSONObject(0).getString("dir"));
    }

    @Test public void closeFinishes() throws Exception {
        h.call("close");
        assertTrue(h.main.get().isFinishing());
    }
}
