/*
 * Hosts a WebView that loads the bundled settings page and exposes a Bridge object to it as
 * window.dash. The page pulls status, config and trip data through synchronous bridge calls.
 * Slower work (ADB toggle, update check, permission checks) runs on worker threads and reports
 * back through window callbacks invoked by jsCall/jsCall2. On create the activity starts
 * DashService in the foreground and asks for location permission. The static visible flag tracks
 * whether the activity is resumed, and every change is announced with a package-restricted
 * "ov.dash.check" broadcast.
 */
package ov.dash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

/** Settings / control panel. */
public class Main extends Activity {

    private static final String TAG = "OVDASH";
    private static final int REQ_LOC = 1001;
    private WebView web;
    /**
     * Static and volatile so other components in the process can read it from their own threads.
     * It is set true in onResume and false in onPause, and each change is followed by ping.
     */
    static volatile boolean visible;

    /** True only when OV Dash's accessibility service is in the enabled list — by direct API. */
    private boolean a11yOn() {
        try {
            // The setting lists enabled service components. Both the fully qualified "pkg/Class"
            // form and the dot-relative short form are matched. An unset setting or any exception
            // yields false.
            String s = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (s == null) return false;
            String cls = getPackageName() + "/" + TopWatcher.class.getName();
            String clsShort = getPackageName() + "/." + TopWatcher.class.getSimpleName();
            return s.contains(cls) || s.contains(clsShort);
        } catch (Throwable e) { return false; }
    }

    /** Ask for the location permission if it has not been granted yet. */
    private void askLocation() {
        try {
            // Returns early when fine location is already granted. Otherwise fine and coarse are
            // requested together under REQ_LOC, and the answer arrives in
            // onRequestPermissionsResult.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) return;
            Log.e(TAG, "ask location permission");
            requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
        } catch (Throwable e) { Log.e(TAG, "askLocation fail: " + e); }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != REQ_LOC) return;
        // Only the first result, fine location, is inspected, and an empty result array counts as
        // not granted. The outcome is only logged; nothing else changes.
        boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        Log.e(TAG, "location permission granted=" + ok);
    }

    protected void onCreate(Bundle st) {
        super.onCreate(st);
        // Started on every create. The bridge methods below still tolerate DashService.trips()
        // returning null.
        startForegroundService(new Intent(this, DashService.class));
        web = new WebView(this);
        web.setBackgroundColor(0xFF0B1116);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(true);
        s.setDomStorageEnabled(true);
        // Registered before loadUrl because an interface becomes visible to the page only on the
        // next load.
        web.addJavascriptInterface(new Bridge(), "dash");
        web.loadUrl("file:///android_asset/ui-settings.html");
        setContentView(web);
        askLocation();
    }

    protected void onDestroy() {
        // web is nulled so that jsCall and jsCall2 arriving after destroy skip evaluation through
        // their null checks.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        visible = true;
        ping();
    }

    protected void onPause() {
        visible = false;
        ping();
        super.onPause();
    }

    private void ping() {
        // setPackage limits delivery to this app's receivers. The intent carries no extras, so
        // receivers have to read Main.visible themselves.
        Intent i = new Intent("ov.dash.check");
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /** Call window.<cb>(value) in the WebView; value is JSON-quoted. */
    private void jsCall(String cb, String value) {
        if (web == null || cb == null || cb.isEmpty()) return;
        try {
            // Only value is JSON-quoted; cb is inserted raw. For example cb "onNum" and value "42"
            // give window.onNum&&window.onNum("42"). The && guard makes a missing callback a no-op
            // instead of a script error. Callers must already be on the UI thread.
            String expr = "window." + cb + "&&window." + cb + "(" + JSONObject.quote(value) + ")";
            web.evaluateJavascript(expr, null);
        } catch (Throwable e) { Log.e(TAG, "jsCall fail: " + e); }
    }

    /** Same as jsCall but with an extra boolean argument, marshalled to the UI thread. */
    private void jsCall2(String cb, String value, boolean flag) {
        // Unlike jsCall this may be called from any thread. The web null check is repeated on the
        // UI thread inside the Runnable because onDestroy may have cleared it in between.
        if (cb == null || cb.isEmpty()) return;
        runOnUiThread(new Runnable() { public void run() {
            if (web == null) return;
            try {
                // For example jsCall2("onAdb", "x", true) evaluates
                // window.onAdb&&window.onAdb("x",true).
                String expr = "window." + cb + "&&window." + cb + "("
                        + JSONObject.quote(value) + "," + flag + ")";
                web.evaluateJavascript(expr, null);
            } catch (Throwable e) { Log.e(TAG, "jsCall2 fail: " + e); }
        }});
    }

    /** Merge root stats + the trip-DB open flag + the effective config into one JSON string. */
    private String gatherInfo() {
        try {
            // Any exception while collecting, including from the Paths, AdbShell or Perms calls,
            // abandons the whole object and returns an error object instead.
            JSONObject o = new JSONObject();
            o.put("root", Paths.root(this).getAbsolutePath());
            String ip = localIp();
            Log.e(TAG, "localIp=" + ip);
            o.put("ip", ip);
            TripStore t = DashService.trips();
            o.put("tripOpen", t != null && t.isOpen());
            String dbp = (t != null && t.file() != null) ? t.file().getAbsolutePath() : "";
            o.put("tripDb", dbp);
            o.put("usb", Paths.usbRoot(this) != null);
            o.put("adb", AdbShell.reachable());
            o.put("perm", Perms.state());
            o.put("a11y", a11yOn());
            o.put("ver", verName());
            o.put("config", readConfigText());
            return o.toString();
        } catch (Throwable e) {
            Log.e(TAG, "info fail: " + e);
            // The exception's toString is inserted into the JSON text verbatim.
            return "{\"error\":\"" + e + "\"}";
        }
    }

    private static boolean internalNic(String n) {
        // Prefixes of interface names that localIp never uses as its fallback address. They are
        // matched against the lowercased name.
        return n.startsWith("eth") || n.startsWith("vlan")
                || n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("pdp")
                || n.startsWith("wwan") || n.startsWith("clat") || n.startsWith("sit")
                || n.startsWith("tun") || n.startsWith("dummy");
    }

    /** A NIC's first site-local IPv4, or null if it has none. */
    private static String firstV4(NetworkInterface ni) {
        // IPv6, loopback, link-local and public addresses are skipped. Only the private 10/8,
        // 172.16/12 and 192.168/16 ranges count as site-local.
        Enumeration<InetAddress> addrs = ni.getInetAddresses();
        while (addrs.hasMoreElements()) {
            InetAddress a = addrs.nextElement();
            if (a instanceof Inet4Address && a.isSiteLocalAddress())
                return a.getHostAddress();
        }
        return null;
    }

    /**
     * The local IPv4 to show: the first up, non-loopback WiFi/AP interface (wlan/ap/swlan) wins;
     * otherwise the first interface not on the internal-name list; otherwise "".
     */
    private String localIp() {
        String chosen = null;     // first non-internal fallback address
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                String a = firstV4(ni);
                if (a == null) continue;
                String n = ni.getName().toLowerCase();
                if (n.startsWith("wlan") || n.startsWith("ap") || n.startsWith("swlan"))
                    return a;                            // WiFi / hotspot interface
                if (chosen == null && !internalNic(n)) chosen = a;
            }
        } catch (Throwable e) { Log.e(TAG, "localIp fail: " + e); }
        // An exception stops the scan, but a fallback found before it is still returned. "" means
        // nothing qualified.
        return chosen == null ? "" : chosen;
    }

    private String readConfigText() {
        File f = new File(Paths.root(this), "config.json");
        // A missing config file is first written from defaults, so the page gets the stored file's
        // text rather than nothing.
        if (!f.exists()) Config.defaults().save(f);
        try {
            // The buffer is sized from the file length and filled with a single read. read returns
            // -1 on an empty file, and Math.max turns that into "". Any failure returns "{}".
            byte[] buf = new byte[(int) f.length()];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            int n = in.read(buf); in.close();
            return new String(buf, 0, Math.max(n, 0), "UTF-8");
        } catch (Throwable e) { return "{}"; }
    }

    private String verName() {
        // Returns an empty string if the package lookup fails.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Throwable e) { return ""; }
    }

    /** Every .html page on the storage shelves (accessible subdirs too) → flat [{path,name,dir,size}]. */
    private String pagesJson() {
        JSONArray out = new JSONArray();
        // Each shelf gets its own list, capped and sorted separately. The output is therefore
        // grouped by shelf in scanDirs order and sorted by absolute path within each shelf.
        for (File shelf : Paths.scanDirs(this)) {
            java.util.List<File> found = new java.util.ArrayList<File>();
            // Depth 2 covers the shelf itself plus two levels of subdirectories.
            collect(shelf, found, 2);
            java.util.Collections.sort(found, new java.util.Comparator<File>() {
                public int compare(File a, File b) { return a.getAbsolutePath().compareTo(b.getAbsolutePath()); }
            });
            String base = shelf.getAbsolutePath();
            for (File f : found) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("path", f.getAbsolutePath());
                    // Strips the shelf path and its separator. For example base /sdcard/pages and
                    // file /sdcard/pages/a/b.html give "a/b.html".
                    o.put("name", f.getAbsolutePath().substring(base.length() + 1)); // path inside the shelf
                    o.put("dir", Paths.label(this, shelf));                          // which shelf it lives on
                    o.put("size", f.length());
                    out.put(o);
                } catch (Throwable e) { /* skip this entry */ }
            }
        }
        return out.toString();
    }

    /**
     * The cap applies per shelf, because pagesJson passes a fresh list for each shelf.
     */
    private static final int MAX_FILES = 300;
    /** Depth-limited scan for .html/.htm, capped at MAX_FILES. Hidden entries are skipped. */
    private void collect(File dir, java.util.List<File> out, int depth) {
        // listFiles returns null for unreadable directories. That case and any thrown error end
        // this branch silently.
        if (dir == null || !dir.isDirectory() || out.size() >= MAX_FILES) return;
        File[] kids; try { kids = dir.listFiles(); } catch (Throwable e) { return; }
        if (kids == null) return;
        for (File f : kids) {
            // Rechecked inside the loop because a recursive call may have filled the list.
            if (out.size() >= MAX_FILES) return;
            String nm = f.getName(); if (nm.startsWith(".")) continue;
            if (f.isDirectory()) {
                // At depth 0 subdirectories are ignored. The extension match is case-insensitive.
                if (depth > 0) collect(f, out, depth - 1);
            } else {
                String l = nm.toLowerCase();
                if (l.endsWith(".html") || l.endsWith(".htm")) out.add(f);
            }
        }
    }

    /** Bridge object exposed to the settings page JS as window.dash. */
    private class Bridge {
        /**
         * Bridge methods are called on the WebView's background bridge thread, not the UI thread.
         * Work touching views or the activity is therefore posted with runOnUiThread, and long
         * work gets its own thread.
         */
        @JavascriptInterface public String info() { return gatherInfo(); }
        @JavascriptInterface public void setAdb(boolean on) {
            // Runs off the JS-bridge thread; the result is posted back to the page.
            new Thread(new Runnable() { public void run() {
                // The callback's second argument is an error flag, true only when setTcp reported
                // failure.
                boolean ok = AdbShell.setTcp(on);
                jsCall2("onAdb", ok ? (on ? "ADB 已开启" : "ADB 已关闭") : "操作失败，请检查权限", !ok);
            }}, "ovdash-adbtoggle").start();
        }
        @JavascriptInterface public boolean adbOn() { return AdbShell.reachable(); }
        @JavascriptInterface public String pagesJson() { return Main.this.pagesJson(); }
        /**
         * finish is posted to the UI thread because bridge calls arrive on another thread.
         */
        @JavascriptInterface public void close() { runOnUiThread(new Runnable() { public void run() { finish(); } }); }

        /**
         * Returns "" on success and error text otherwise. Top-level entries of the root are copied
         * into backupDir, but ovdash.db is replaced by a snapshot taken through the open TripStore
         * into the cache dir. If the store is closed or the snapshot fails, no database is written
         * to the backup. n counts the files copied.
         */
        @JavascriptInterface public String backupAll() {
            try {
                File root = Paths.root(Main.this);
                File dest = Paths.backupDir();
                // The exists check comes first because mkdirs returns false when the directory is
                // already there.
                if (!dest.exists() && !dest.mkdirs()) return "建目录失败: " + dest;
                // Snapshot of the live trips DB.
                TripStore t = DashService.trips();
                File snap = null;
                if (t != null && t.isOpen()) {
                    File s = new File(getCacheDir(), "backup-snap.db");
                    if (t.snapshot(s)) snap = s;
                }
                int n = 0;
                File[] kids = root.listFiles();
                if (kids != null) for (File f : kids) {
                    if (f.getName().equals("ovdash.db")) continue;   // never raw-copy the live DB
                    if (f.isDirectory()) n += Paths.copyDir(f, new File(dest, f.getName()));
                    else { Paths.copyFile(f, new File(dest, f.getName())); n++; }
                }
                if (snap != null) {
                    Paths.copyFile(snap, new File(dest, "ovdash.db"));
                    // The temporary snapshot is removed once it has been copied into the backup.
                    snap.delete();
                    n++;
                }
                Log.e(TAG, "backup -> " + dest + " (" + n + " files)");
                return "";
            } catch (Throwable e) { Log.e(TAG, "backup fail: " + e); return String.valueOf(e); }
        }

        @JavascriptInterface public String importAll() {
            try {
                // Copies the whole backup directory over the root, overwriting same-named files.
                // The trip store is closed first so its file is not replaced while open. Returns
                // "" on success or error text.
                File src = Paths.backupDir();
                if (!src.exists()) return "没有备份目录: " + src;
                // Close the live trips DB first, then overwrite own root with the backup.
                TripStore t = DashService.trips();
                if (t != null) t.close();
                int n;
                try {
                    n = Paths.copyDir(src, Paths.root(Main.this));
                } finally {
                    // Receivers of this package-restricted broadcast take over reopening after the
                    // files have changed, also when the copy failed partway.
                    sendBroadcast(new Intent("ov.dash.restart")
                            .setPackage(getPackageName()));
                }
                Log.e(TAG, "import <- " + src + " (" + n + " files)");
                return "";
            } catch (Throwable e) { Log.e(TAG, "import fail: " + e); return String.valueOf(e); }
        }

        /** Result returned asynchronously via window.onUpdate(text, isError). */
        @JavascriptInterface public void checkUpdate() {
            // The Updater callback is forwarded through jsCall2, which hops to the UI thread, so
            // the callback may fire on any thread.
            Updater.check(Main.this, new Updater.Cb() {
                public void on(String text, boolean err) { jsCall2("onUpdate", text, err); }
            });
        }

        /** Read-only permission recheck on a worker thread; result via window.onPermsSilent. */
        @JavascriptInterface public void permRefresh() {
            new Thread(new Runnable() { public void run() {
                try {
                    String out = Perms.readOnly(Main.this);
                    // The error flag comes from Perms.ok() read after readOnly. An exception is
                    // reported through onPerms instead of onPermsSilent.
                    jsCall2("onPermsSilent", out, !Perms.ok());
                } catch (Throwable e) {
                    jsCall2("onPerms", "自检异常", true);
                }
            }}, "ovdash-permrefresh").start();
        }

        /** Check and fix permissions on a worker thread; result comes back via window.onPerms. */
        @JavascriptInterface public void fixPerms() {
            new Thread(new Runnable() { public void run() {
                try {
                    String fixes = Perms.checkAndFix(Main.this);
                    String msg = Perms.state();
                    // err is false only when the state equals the fixed all-OK state string. The
                    // message then becomes a ready hint when nothing was fixed, or the fix list,
                    // trimmed, behind a prefix.
                    boolean err = !"全部正常".equals(msg);
                    // When fully OK, replace the state text with a friendly hint.
                    if (!err) msg = fixes.isEmpty() ? "权限已就绪" : ("已修复：" + fixes.trim());
                    jsCall2("onPerms", msg, err);
                } catch (Throwable e) {
                    Log.e(TAG, "fixPerms fail: " + e);
                    jsCall2("onPerms", "修复失败", true);
                }
            }}, "ovdash-fixperms").start();
        }

        /** Current permission state text. */
        @JavascriptInterface public String permState() { return Perms.state(); }

        /** Number dialog: type a whole number -> window.<cb>(text). */
        @JavascriptInterface public void inputNumber(final String title, final String value, final String cb) {
            runOnUiThread(new Runnable() { public void run() {
                // The number input class accepts digits only. The preset value is shown with the
                // cursor at its end. OK passes the typed text to cb through jsCall, which is safe
                // to call here because onClick runs on the UI thread. Cancel calls nothing.
                final EditText et = new EditText(Main.this);
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setText(value == null ? "" : value);
                et.setSelection(et.getText().length());
                new AlertDialog.Builder(Main.this).setTitle(title).setView(et)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { jsCall(cb, et.getText().toString()); }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }});
        }

        /** Config persist; full=true broadcasts a reload, otherwise a light config update. */
        @JavascriptInterface public String save(String json, boolean full) { return saveImpl(json, full); }

        /**
         * Parsing happens before saving, so invalid JSON throws without touching the file. full
         * selects the "ov.dash.reload" broadcast, otherwise "ov.dash.config" is sent. Returns ""
         * or the exception text.
         */
        private String saveImpl(String json, boolean full) {
            try {
                File f = new File(Paths.root(Main.this), "config.json");
                Config c = Config.parse(new JSONObject(json));
                c.save(f);
                sendBroadcast(new Intent(full ? "ov.dash.reload" : "ov.dash.config")
                        .setPackage(getPackageName()));
                Log.e(TAG, "settings saved (" + (full ? "full" : "light") + ") -> " + f);
                return "";
            } catch (Throwable e) { Log.e(TAG, "settings save fail: " + e); return String.valueOf(e); }
        }

        /** Paginated trip history. */
        @JavascriptInterface public String trips(int page, int size) {
            TripStore t = DashService.trips();
            // When no store exists, each query returns an empty result in the shape the page
            // expects, so it can render nothing instead of failing.
            return t == null ? "{\"total\":0,\"rows\":[]}" : t.trips(page, size);
        }
        /** Detail of one trip, one point about every sec seconds. */
        @JavascriptInterface public String tripDetail(long tripId, int sec) {
            TripStore t = DashService.trips();
            return t == null ? "{}" : t.detail(tripId, sec);
        }
        /** Trips of one day, one point about every sec seconds. */
        @JavascriptInterface public String tripDay(int ymd, int sec) {
            TripStore t = DashService.trips();
            return t == null ? "{}" : t.dayDetail(ymd, sec);
        }
        /** Per-day statistics. */
        @JavascriptInterface public String tripStats(int days) {
            TripStore t = DashService.trips();
            return t == null ? "{\"rows\":[]}" : t.stats(days);
        }
        /** GPS track points of a day (yyyymmdd). */
        @JavascriptInterface public String tripTrack(int ymd, int maxPts) {
            TripStore t = DashService.trips();
            return t == null ? "{\"points\":[]}" : t.track(ymd, maxPts);
        }
    }
}
