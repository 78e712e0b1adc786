/*
 * The grants the app's jobs need that only a shell can give: the overlay and usage-access app
 * ops, TopWatcher among the enabled accessibility services and MediaListener among the enabled
 * notification listeners. They are read and fixed through AdbShell; the last check's result is
 * kept for the settings page.
 */
package ov.dash;

import android.content.Context;
import android.util.Log;

/**
 * Index i walks NAMES in order: 0 and 1 are app ops looked up in OPS, 2 and 3 are secure-setting
 * lists looked up in KEYS and comps at i - 2.
 */
final class Perms {
    private static final String TAG = "OVDASH";
    private static final String OK = "全部正常";
    private static final String[] NAMES = {"悬浮窗", "使用情况访问", "无障碍", "通知监听"};
    private static final String[] OPS = {"SYSTEM_ALERT_WINDOW", "GET_USAGE_STATS"};
    private static final String[] KEYS = {"enabled_accessibility_services", "enabled_notification_listeners"};

    private static volatile String state = "尚未检查";
    private static volatile boolean ok;

    private Perms() {}

    /** 检查并修复缺失项，返回修复了什么（无缺失为 ""） */
    static String checkAndFix(Context ctx) { return run(ctx, true); }

    /** 只检查不修复，返回状态文本 */
    static String readOnly(Context ctx) { run(ctx, false); return state; }

    static String state() { return state; }

    static boolean ok() { return ok; }

    /**
     * Synchronized so two checks cannot both append to the same settings list; any exception, such
     * as ADB being unreachable, ends the loop early, sets the unreachable state with ok false and
     * still returns the fixes made before it.
     */
    private static synchronized String run(Context ctx, boolean fix) {
        String pkg = ctx.getPackageName();
        String[] comps = {pkg + "/" + TopWatcher.class.getName(), pkg + "/" + MediaListener.class.getName()};
        StringBuilder fixed = new StringBuilder(), missing = new StringBuilder();
        try {
            for (int i = 0; i < NAMES.length; i++) {
                String cur = read(ctx, pkg, i);
                boolean has = granted(cur, i, comps);
                if (!has && fix) {
                    // Appends this app's component to the existing colon-separated list, or writes
                    // it alone when the setting is empty or reads "null"; e.g. cur "a/b" becomes
                    // "a/b:" followed by the TopWatcher component. For accessibility it also
                    // switches accessibility_enabled on.
                    String cmd = i < 2 ? "appops set " + pkg + " " + OPS[i] + " allow"
                            : "settings put secure " + KEYS[i - 2] + " "
                              + (cur.isEmpty() || "null".equals(cur) ? "" : cur + ":") + comps[i - 2]
                              + (i == 2 ? "; settings put secure accessibility_enabled 1" : "");
                    AdbShell.exec(ctx, cmd, 8000);
                    // Re-reads after the command, so an item counts as fixed only if the new value
                    // passes the same test.
                    has = granted(read(ctx, pkg, i), i, comps);
                    if (has) fixed.append(NAMES[i]).append(' ');
                }
                if (!has) missing.append(' ').append(NAMES[i]);
            }
            ok = missing.length() == 0;
            state = ok ? OK : "缺少：" + missing.toString().trim();
        } catch (Throwable t) {
            Log.e(TAG, "perms check fail: " + t);
            ok = false;
            state = "ADB 无法连接";
        }
        Log.e(TAG, "perms: " + state + (fixed.length() > 0 ? " fixed=" + fixed : ""));
        return fixed.toString();
    }

    private static String read(Context ctx, String pkg, int i) throws Exception {
        String cmd = i < 2 ? "appops get " + pkg + " " + OPS[i] : "settings get secure " + KEYS[i - 2];
        return AdbShell.exec(ctx, cmd, 8000).trim();
    }

    /** app op 为 allow；或设置列表里有本组件（全名或 .短名） */
    private static boolean granted(String cur, int i, String[] comps) {
        // An app op counts only when the appops output contains ": allow". For lists the short
        // form drops the class's package: "a.b/a.b.Svc" also matches "a.b/.Svc".
        if (i < 2) return cur.contains(": allow");
        String c = comps[i - 2], pkg = c.substring(0, c.indexOf('/'));
        return cur.contains(c) || cur.contains(pkg + "/" + c.substring(c.lastIndexOf('.')));
    }
}
