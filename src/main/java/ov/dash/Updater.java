/*
 * Update check and install. check() reads the update document at config.json's updateUrl
 * ({"version": "...", "url": "<apk, absolute or relative to the document>"}), compares it with
 * the installed versionName, downloads a newer APK to Download/ovdash.apk and installs it through
 * AdbShell (pm install -r). The pending version is recorded first, since the install replaces the
 * running app; checkPending() settles it after the restart.
 */
package ov.dash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class Updater {
    private static final String TAG = "OVDASH";
    private static final String PREFS = "update";

    interface Cb { void on(String text, boolean err); }

    private Updater() {}

    private static void report(Cb cb, String text, boolean err) {
        Log.e(TAG, "update: " + text);
        if (cb != null) cb.on(text, err);
    }

    /** 后台检查更新；有新版则下载并安装，每个结果都回调 cb（null 时只记日志） */
    static void check(final Context ctx, final Cb cb) {
        // Network and ADB calls block, so the whole check runs on its own thread; every exit path
        // reports through cb, and a failed install reports a second time after the download
        // message.
        new Thread(new Runnable() { @Override public void run() {
            try {
                Config cfg = Config.load(new File(Paths.root(ctx), "config.json"));
                if (cfg.updateUrl == null || cfg.updateUrl.isEmpty()) { report(cb, "未设置更新地址 (updateUrl)", true); return; }
                URL docUrl = new URL(cfg.updateUrl);
                JSONObject doc = new JSONObject(new String(get(docUrl), "UTF-8"));
                String ver = doc.getString("version"), cur = verName(ctx);
                // compare() at or below 0 means the document's version is not newer; e.g. document
                // "1.0.27" against installed "1.0.28" yields -1 and stops here.
                if (compare(ver, cur) <= 0) { report(cb, "已是最新版本 " + cur, false); return; }
                File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ovdash.apk");
                apk.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(apk);
                // The apk URL is resolved against the document's URL, so a relative "url" is taken
                // from the document's directory and an absolute one is used as is; the whole body
                // is held in memory before writing.
                try { os.write(get(new URL(docUrl, doc.getString("url")))); } finally { os.close(); }
                report(cb, "已下载 " + ver + "，正在安装", false);
                // installFile repeats the version check; a successful install replaces this
                // process, so the success path may never report further.
                if (!installFile(ctx, apk, ver, false, cfg.installInstaller)) report(cb, "安装失败 " + ver, true);
            } catch (Throwable t) {
                report(cb, "检查更新失败: " + t, true);
            }
        } }, "ovdash-update").start();
    }

    /**
     * Any status but 200 throws; the body is read fully into memory, with 10 s allowed to connect
     * and 30 s per read.
     */
    private static byte[] get(URL u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        try {
            if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode() + " " + u);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } finally { c.disconnect(); }
    }

    /**
     * 经 ADB 安装 apk。force=true（adbinstall：手动放置的文件）不比较版本；否则 ver 须比已装版本新。
     * 先记下待完成的版本，安装成功后本进程会被替换。
     */
    static boolean installFile(Context ctx, File apk, String ver, boolean force, String installer) {
        if (!apk.exists()) { Log.e(TAG, "install: no file " + apk); return false; }
        if (!force && compare(ver, verName(ctx)) <= 0) { Log.e(TAG, "install: " + ver + " not newer"); return false; }
        // commit() writes synchronously before pm runs, because a successful install replaces this
        // process and checkPending() must find the record after restart; "tries" is not touched
        // here, so a retry leaves it at 1.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("ver", ver)
                .putString("apk", apk.getAbsolutePath()).putString("installer", installer).commit();
        try {
            String cmd = "pm install -r " + (installer != null && !installer.isEmpty() ? "-i " + installer + " " : "")
                    + apk.getAbsolutePath();
            // Up to 120 s for pm; success is judged only by "Success" in its output, and any
            // exception counts as failure.
            String out = AdbShell.exec(ctx, cmd, 120000).trim();
            Log.e(TAG, "install " + ver + " -> " + out);
            return out.contains("Success");
        } catch (Throwable t) {
            Log.e(TAG, "install fail: " + t);
            return false;
        }
    }

    /** 重启后处理待完成的升级：版本已到则清理；否则重试一次，再不成就放弃 */
    static void checkPending(final Context ctx) {
        // Four outcomes: no record does nothing; the recorded version now installed deletes the
        // apk and clears the record; an attempt already retried clears it and gives up; otherwise
        // tries is set to 1 and one forced reinstall runs on a new thread.
        final SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String ver = p.getString("ver", null);
        if (ver == null) return;
        final File apk = new File(p.getString("apk", ""));
        if (ver.equals(verName(ctx))) {
            Log.e(TAG, "update to " + ver + " done");
            apk.delete();
            p.edit().clear().commit();
        } else if (p.getInt("tries", 0) >= 1) {
            Log.e(TAG, "update to " + ver + " failed, give up");
            p.edit().clear().commit();
        } else {
            Log.e(TAG, "update to " + ver + " pending, retry");
            p.edit().putInt("tries", 1).commit();
            new Thread(new Runnable() { @Override public void run() {
                installFile(ctx, apk, ver, true, p.getString("installer", null));
            } }, "ovdash-update-retry").start();
        }
    }

    /**
     * Returns "" when the package info cannot be read, which compare() treats as all zeros, so any
     * version with a nonzero segment counts as newer.
     */
    private static String verName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable t) { return ""; }
    }

    /** 版本号逐段按数字比较："1.0.28" > "1.0.27" */
    static int compare(String a, String b) {
        // Splits on runs of non-digits and compares segment by segment, missing or empty segments
        // as 0: "1.0" equals "1.0.0", "v2" splits to ["", "2"] and compares like "0.2", and
        // "1.0.28" beats "1.0.27" at the third segment. A segment too long for a long throws
        // NumberFormatException.
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) return u < v ? -1 : 1;
        }
        return 0;
    }
}
