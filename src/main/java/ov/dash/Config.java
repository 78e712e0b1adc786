/*
 * The app's settings, kept as config.json in the data root. load() never fails: a missing,
 * unreadable or broken file gives the defaults, and parse() keeps the default of every key the
 * JSON leaves out. The JSON keys are the field names.
 */
package ov.dash;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The field initializers are the defaults: parse() starts from defaults() and overwrites only the
 * keys present, and save() writes every field back under its own name, so a save followed by load
 * returns the same values.
 */
final class Config {
    private static final String TAG = "OVDASH";

    int refresh = 1000;             // 采集/推送间隔(ms)
    int topCheckMs = 1000;          // 前台轮询兜底间隔(ms)
    boolean httpEnabled = false;
    int httpPort = 8080;
    boolean tripEnabled = true;
    String tripStorage = "local";   // "usb" -> U盘，其余 -> 数据根目录
    int tripFlushSec = 30;
    int tripRetainDays = 90;
    int gearP = 2, gearD = 5;       // 与 TripStore 默认一致
    int tripMinDur = 60;            // 秒
    int tripMinOdo = 100;           // 米
    boolean overlayClickable = false;
    String installInstaller = "";   // pm install -i 的安装来源，空则不带
    String updateUrl = "";          // 升级描述文件地址，空则不检查
    /**
     * Empty on a bare new Config; defaults() adds the two standard screens, and parse() replaces
     * the whole list only when the JSON has a "screens" array.
     */
    List<Screen> screens = new ArrayList<Screen>();

    /** 一块屏：显示器 id + 页面 */
    static final class Screen {
        int display;
        boolean enabled = true;
        boolean onlyOnDesktop;
        String launcherPkg = "com.zone.hmi.launcher";
        String html = "ui-main.html";
        int height;                 // 0 = 满高
        String name = "";

        /**
         * Starts from a fresh Screen, so each key the object lacks keeps its initializer;
         * {"display":3,"html":"a.html"} gives enabled true, onlyOnDesktop false, height 0 and the
         * default launcher package.
         */
        static Screen parse(JSONObject o) {
            Screen s = new Screen();
            s.display = o.optInt("display", s.display);
            s.enabled = o.optBoolean("enabled", s.enabled);
            s.onlyOnDesktop = o.optBoolean("onlyOnDesktop", s.onlyOnDesktop);
            s.launcherPkg = o.optString("launcherPkg", s.launcherPkg);
            s.html = o.optString("html", s.html);
            s.height = o.optInt("height", s.height);
            s.name = o.optString("name", s.name);
            return s;
        }

        /**
         * Writes every Screen field, so parse() on the result rebuilds an equal screen.
         */
        JSONObject toJson() throws Exception {
            return new JSONObject().put("display", display).put("enabled", enabled)
                    .put("onlyOnDesktop", onlyOnDesktop).put("launcherPkg", launcherPkg)
                    .put("html", html).put("height", height).put("name", name);
        }
    }

    /**
     * Two screens: display 0 with the main page, shown only on the desktop, and display 1 with the
     * cluster page; all other fields keep their initializers.
     */
    static Config defaults() {
        Config c = new Config();
        Screen main = new Screen();
        main.onlyOnDesktop = true;
        Screen cluster = new Screen();
        cluster.display = 1;
        cluster.html = "ui-cluster.html";
        c.screens.add(main);
        c.screens.add(cluster);
        return c;
    }

    /**
     * A missing file returns defaults without logging; unreadable bytes or invalid JSON are logged
     * and also give defaults, so callers never see an exception.
     */
    static Config load(File f) {
        try {
            if (f.exists()) return parse(new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")));
        } catch (Throwable t) {
            Log.e(TAG, "config load fail, defaults: " + t);
        }
        return defaults();
    }

    /**
     * optInt, optBoolean and optString fall back to the current value when a key is absent or
     * cannot be converted, so a wrong-typed value behaves like a missing one.
     */
    static Config parse(JSONObject o) {
        Config c = defaults();
        c.refresh = o.optInt("refresh", c.refresh);
        c.topCheckMs = o.optInt("topCheckMs", c.topCheckMs);
        c.httpEnabled = o.optBoolean("httpEnabled", c.httpEnabled);
        c.httpPort = o.optInt("httpPort", c.httpPort);
        c.tripEnabled = o.optBoolean("tripEnabled", c.tripEnabled);
        c.tripStorage = o.optString("tripStorage", c.tripStorage);
        c.tripFlushSec = o.optInt("tripFlushSec", c.tripFlushSec);
        c.tripRetainDays = o.optInt("tripRetainDays", c.tripRetainDays);
        c.gearP = o.optInt("gearP", c.gearP);
        c.gearD = o.optInt("gearD", c.gearD);
        c.tripMinDur = o.optInt("tripMinDur", c.tripMinDur);
        c.tripMinOdo = o.optInt("tripMinOdo", c.tripMinOdo);
        c.overlayClickable = o.optBoolean("overlayClickable", c.overlayClickable);
        c.installInstaller = o.optString("installInstaller", c.installInstaller);
        c.updateUrl = o.optString("updateUrl", c.updateUrl);
        JSONArray a = o.optJSONArray("screens");
        // An empty "screens" array clears the list and leaves zero screens; entries that are not
        // objects are skipped rather than failing the parse.
        if (a != null) {
            c.screens.clear();
            for (int i = 0; i < a.length(); i++) {
                JSONObject s = a.optJSONObject(i);
                if (s != null) c.screens.add(Screen.parse(s));
            }
        }
        return c;
    }

    /**
     * Errors are logged and swallowed rather than thrown; parent directories are created first so
     * the data root need not exist yet.
     */
    void save(File f) {
        try {
            JSONArray a = new JSONArray();
            for (Screen s : screens) a.put(s.toJson());
            JSONObject o = new JSONObject().put("refresh", refresh).put("topCheckMs", topCheckMs)
                    .put("httpEnabled", httpEnabled).put("httpPort", httpPort)
                    .put("tripEnabled", tripEnabled).put("tripStorage", tripStorage)
                    .put("tripFlushSec", tripFlushSec).put("tripRetainDays", tripRetainDays)
                    .put("gearP", gearP).put("gearD", gearD)
                    .put("tripMinDur", tripMinDur).put("tripMinOdo", tripMinOdo)
                    .put("overlayClickable", overlayClickable).put("installInstaller", installInstaller)
                    .put("updateUrl", updateUrl).put("screens", a);
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            FileOutputStream os = new FileOutputStream(f);
            // Indented by two spaces so the file stays readable by hand; the finally closes the
            // stream even when the write throws.
            try { os.write(o.toString(2).getBytes("UTF-8")); } finally { os.close(); }
        } catch (Throwable t) {
            Log.e(TAG, "config save fail: " + t);
        }
    }
}
