/*
 * Runs shell commands on this device through its own adbd at 127.0.0.1:5555, over the ADB
 * protocol (adblib), as the app's own RSA key. The key is made once and kept in the app's files,
 * so only the first connection has to be allowed on the car's screen. Perms, Updater and the
 * settings page's ADB switch go through here.
 */
package ov.dash;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

final class AdbShell {
    private static final String TAG = "OVDASH";
    private static final String HOST = "127.0.0.1";
    private static final int PORT = 5555;

    /** 最近一次 exec 的应用 context；setTcp 无 context 参数，沿用它取密钥 */
    private static volatile Context app;
    private static AdbCrypto crypto;

    private AdbShell() {}

    private static final AdbBase64 B64 = new AdbBase64() {
        @Override public String encodeToString(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }
    };

    /** 本应用的 adb 密钥：首次生成并保存在 files/adbkey(.pub) */
    private static synchronized AdbCrypto crypto(Context ctx) throws Exception {
        if (crypto != null) return crypto;
        File priv = new File(ctx.getFilesDir(), "adbkey"), pub = new File(ctx.getFilesDir(), "adbkey.pub");
        if (priv.exists() && pub.exists()) {
            try { crypto = AdbCrypto.loadAdbKeyPair(B64, priv, pub); return crypto; }
            catch (Throwable t) { Log.e(TAG, "adb key load fail, new key: " + t); }
        }
        crypto = AdbCrypto.generateAdbKeyPair(B64);
        crypto.saveAdbKeyPair(priv, pub);
        return crypto;
    }

    /** 执行一条 shell 命令并返回其输出；连接失败、未授权或超时抛异常 */
    static String exec(Context ctx, String cmd, int timeoutMs) throws Exception {
        app = ctx.getApplicationContext();
        AdbCrypto c = crypto(app);
        Socket s = new Socket();
        s.connect(new InetSocketAddress(HOST, PORT), Math.min(timeoutMs, 3000));
        s.setSoTimeout(timeoutMs);              // 无数据超时 -> 连接线程退出，流随之关闭
        AdbConnection conn = AdbConnection.create(s, c);
        try {
            if (!conn.connect(timeoutMs, TimeUnit.MILLISECONDS, false))
                throw new IOException("adb connect timeout");
            AdbStream st = conn.open("shell:" + cmd);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            long end = System.currentTimeMillis() + timeoutMs;
            try {
                while (true) out.write(st.read());
            } catch (IOException closed) {
                // 命令结束时对端关闭流；超时则由 socket 超时关闭
                if (System.currentTimeMillis() > end) throw new IOException("adb exec timeout: " + cmd);
            }
            return out.toString("UTF-8");
        } finally {
            try { conn.close(); } catch (Throwable ignored) {}
        }
    }

    /** adbd 的 TCP 端口是否接受连接 */
    static boolean reachable() {
        Socket s = new Socket();
        try { s.connect(new InetSocketAddress(HOST, PORT), 500); return true; }
        catch (Throwable t) { return false; }
        finally { try { s.close(); } catch (Throwable ignored) {} }
    }

    /** 开/关 adbd 的 TCP 监听（改端口属性后重启 adbd）；结果与 on 一致时返回 true */
    static boolean setTcp(boolean on) {
        Context c = app;
        if (c == null) { Log.e(TAG, "setTcp: no adb key yet"); return false; }
        if (!reachable()) return !on;           // 已关闭；关闭后无法再经 ADB 打开
        try {
            exec(c, "setprop service.adb.tcp.port " + (on ? PORT : -1) + "; setprop ctl.restart adbd", 5000);
        } catch (Throwable t) {
            // 重启 adbd 会断开本连接，出错与否都以结果为准
            Log.e(TAG, "setTcp " + on + ": " + t);
        }
        for (int i = 0; i < 20; i++) {
            if (reachable() == on) return true;
            try { Thread.sleep(250); } catch (InterruptedException e) { return false; }
        }
        return false;
    }
}
