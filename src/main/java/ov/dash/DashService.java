/*
 * Runs as a foreground service that reads vehicle signals on a background thread, turns them into
 * one JSON object, and pushes it into transparent WebView overlays placed on the configured
 * displays. The same samples also feed a trip recorder and an HTTP feed. onCreate loads config
 * from a base directory, syncs bundled assets, binds signals, builds screens, starts HTTP and the
 * trip store, registers the control receiver and finally starts the collection loop. Collection
 * runs on the "ovdash-collect" HandlerThread, while all WebView and window work runs on the main
 * handler. A foreground-app checker attaches or detaches overlays, a write to config.json rebuilds
 * everything, and ACTION_CONFIG reapplies only refresh, HTTP and trip settings.
 */
package ov.dash;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class DashService extends Service {

    /**
     * Broadcast actions handled by rx; filter() registers every one of them, and onCreate
     * registers the receiver as not exported.
     */
    static final String ACTION_RELOAD   = "ov.dash.reload";
    static final String ACTION_STOP     = "ov.dash.stop";
    static final String ACTION_PROBE    = "ov.dash.probe";
    static final String ACTION_CONFIG   = "ov.dash.config"; // 轻量重载配置，不重建屏幕

    static final String ACTION_ADBTEST   = "ov.dash.adbtest";    // adb单命令测试
    static final String ACTION_MC        = "ov.dash.mc";    // 读 MediaCenter 诊断
    static final String ACTION_TOP        = "ov.dash.top";    // top 诊断
    static final String ACTION_JSON       = "ov.dash.json";    // json 诊断
    static final String ACTION_MEDIA      = "ov.dash.media";
    static final String ACTION_CHECK      = "ov.dash.check";   // 立即校验可视性
    static final String ACTION_SCAN       = "ov.dash.scan";    // 扫描 keys.txt -> scan.txt
    static final String ACTION_UPDATE     = "ov.dash.update";
    static final String ACTION_ADBINSTALL = "ov.dash.adbinstall";
    static final String ACTION_RESTART    = "ov.dash.restart";

    private static final String TAG   = "OVDASH";
    private static final int   TYPE_OVERLAY = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    /**
     * Passed to setRepeating as both the elapsed-realtime trigger time and the repeat interval,
     * that is 120000 ms.
     */
    private static final long  WATCHDOG_MS  = 2 * 60_000L;

    /**
     * The running instance, set first in onCreate and cleared in onDestroy only if it still points
     * at this object; config() returns null while no service exists.
     */
    private static DashService svc;
    static Config config(){ return svc==null?null:svc.cfg; }
    /**
     * Static so trips() works without an instance; startTripStore closes and replaces it, and it
     * stays null when trips are off or opening fails.
     */
    private static TripStore tripStore;
    static TripStore trips(){ return tripStore; }
    /**
     * Recomputed from screens.isEmpty(); while false, collectJson returns null without reading
     * signals and topChecker stops rescheduling itself.
     */
    private volatile boolean active;          // 是否有可见的 overlay 层
    /**
     * Main-thread handler: screen creation, attach/detach, distribute and topChecker all run here,
     * so the screens list is only touched on this thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Signals signals = Signals.create();

    private final List<ScreenCtx> screens = new ArrayList<>();
    private Config cfg = Config.defaults();
    private File   baseDir;
    private File   cfgFile;
    private FileObserver observer;
    private HttpFeed http;

    private HandlerThread bgThread;
    private Handler bgHandler;
    /**
     * Written by the collect thread and read by the HTTP provider on another thread, hence
     * volatile; it stays null until the first successful collect.
     */
    private volatile String lastJson;
    /**
     * Reentry guard for collectJson, reset in finally so a thrown collect does not block later
     * cycles.
     */
    private boolean pumping;
    private int tick;
    /**
     * Hands the raw object from collectJson to feedTrip; both run on the collect thread in that
     * order.
     */
    private JSONObject lastObj;

    /**
     * Last foreground package other than this app, kept across queries; topCheckedAt marks where
     * the next usage-event query starts.
     */
    private String topPkg;
    private long   topCheckedAt;

    /**
     * Display ids that already have a pending DisplayListener, so a second request for the same
     * missing display does not register another listener.
     */
    private final Set<Integer> waiting = new HashSet<>();
    private final List<DisplayManager.DisplayListener> displayWaits = new ArrayList<>();   // 等待中的显示器监听
    /**
     * Matches the optInt default in feedTrip: if GEAR is absent the value stays -999 and onGear is
     * not called, while a first real gear such as 3 differs and triggers it.
     */
    private int lastGear = -999;

    /**
     * One collect cycle: build JSON, remember it for HTTP, feed trips, then hand distribution to
     * the main thread because WebViews must be used there.
     */
    private final Runnable loop = new Runnable() {
        @Override public void run() {
            String json = collectJson();
            if (json != null) {
                lastJson = json;
                feedTrip();
                handler.post(new Runnable() {
                    @Override public void run() { distribute(json); }
                });
            }
            // Heartbeat timestamp written every cycle, even when collectJson returns null because
            // no overlay is active.
            getSharedPreferences("cfg", MODE_PRIVATE)
                .edit().putLong("hb", System.currentTimeMillis()).apply();
            if (bgHandler != null) {
                // Reads cfg.refresh each time, so a light config reload takes effect on the next
                // cycle; the 500 ms floor means a refresh of 200 still waits 500 ms.
                bgHandler.postDelayed(this, Math.max(500, cfg.refresh));
            }
        }
    };

    /**
     * Registered without a handler, so onReceive runs on the main thread; stop, reload, config and
     * restart act directly, while shell, probe, scan, top and JSON diagnostics move to new threads
     * to keep the main thread free.
     */
    private final BroadcastReceiver rx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            if (ACTION_STOP.equals(a)) stopSelf();
            else if (ACTION_RELOAD.equals(a)) reloadAll();
            else if (ACTION_CONFIG.equals(a)) applyConfigLight();
            else if (ACTION_RESTART.equals(a)) restartSelf();
            else if (ACTION_UPDATE.equals(a)) Updater.check(DashService.this, null);
            else if (ACTION_ADBINSTALL.equals(a)) {
                new Thread(new Runnable() { @Override public void run() {
                    // Installs from a fixed download path on its own thread; the installer choice
                    // comes from config when one is loaded.
                    Updater.installFile(DashService.this, new File("/sdcard/Download/ovdash.apk"), "1.0.28", true, cfg==null?null:cfg.installInstaller);
                } }, "ovdash-adbinstall").start();
            }
            else if (ACTION_ADBTEST.equals(a)) {
                new Thread(new Runnable() { @Override public void run() {
                    try {
                        // Each shell command gets an 8000 ms timeout; any error, including a null
                        // result, ends in the catch and is logged.
                        String v = AdbShell.exec(DashService.this, "appops get ov.dash GET_USAGE_STATS", 8000);
                        Log.e(TAG, "adbtest single -> [" + v.trim() + "]");
                        String se = AdbShell.exec(DashService.this, "settings get secure enabled_accessibility_services", 8000);
                        Log.e(TAG, "adbtest settings -> [" + se.trim() + "]");
                    } catch (Throwable t) { Log.e(TAG, "adbtest fail: " + t); }
                } }, "ovdash-adbtest").start();
            }
            else if (ACTION_CHECK.equals(a)) handler.post(topChecker);
            else if (ACTION_PROBE.equals(a)) new Thread(new Runnable() { @Override public void run() {
                signals.probePool(getPackageName());
            } }).start();
            else if (ACTION_SCAN.equals(a)) new Thread(new Runnable() { @Override public void run() {
                doScan();
            } }).start();
            else if (ACTION_MC.equals(a)) { MediaCenterReader.init(DashService.this); MediaCenterReader.refresh(); }
            else if (ACTION_TOP.equals(a)) new Thread(new Runnable() { @Override public void run() { probeTop(); } }).start();
            else if (ACTION_JSON.equals(a)) new Thread(new Runnable() { @Override public void run() {
                try {
                    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                    Log.e(TAG, "json: " + signals.collect(lm, DashService.this));
                } catch (Throwable t) { Log.e(TAG, "json fail: " + t); }
            } }).start();
            else if (ACTION_MEDIA.equals(a)) {
                // Logs a snapshot of media, top-window and push-count state read from static
                // fields plus this service's desktop and foreground-app view.
                Log.e(TAG, "media: title=" + MediaCenterReader.title + " | artist=" + MediaCenterReader.artist + " | album=" + MediaCenterReader.album + " | src=" + MediaCenterReader.kind + " | playing=" + MediaListener.playing + " | appWindow=" + TopWatcher.hasAppWindow + " | appPkg=" + TopWatcher.topAppPkg + " || onDesktop=" + isOnDesktop() + " | fgApp=" + topPkg + " | pushCount=" + Signals.pushCount.get());
            }
        }
    };

    // 兜底：事件驱动可用时它只跑一次就不再排程；事件异常/关闭时它接管轮询
    private final Runnable topChecker = new Runnable() {
        // Removing any pending copy first collapses posts from TopWatcher, ACTION_CHECK and
        // buildScreens into at most one scheduled run.
        @Override public void run() {
            handler.removeCallbacks(this);
            try {
                // 主界面可见时隐藏 0 号屏 overlay（后台 loop 不受影响）
                if (Main.visible) {
                    // Only display-0 overlays are hidden here; overlays on other displays keep
                    // their current state.
                    for (ScreenCtx cc : screens) if (cc.cfg.display == 0) setScreenVisible(cc, false);
                } else {
                    String t = currentTop();
                    // A screen with onlyOnDesktop false is always shown; with it true, it is shown
                    // only when the foreground package equals its launcherPkg, otherwise detached.
                    for (ScreenCtx c : screens)
                        setScreenVisible(c, !c.cfg.onlyOnDesktop || c.cfg.launcherPkg.equals(t));
                }
            } catch (Throwable t) {
                Log.e(TAG, "topChecker fail: " + t);
            }
            // 事件驱动连通 -> 不再周期轮询；只有关闭/断连才走兜底
            if (!TopWatcher.connected && active && needTopCheck())
                handler.postDelayed(this, Math.max(100, cfg.topCheckMs));
        }
    };

    /**
     * Returning null means clients can only start the service and talk to it through broadcasts.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        svc = this;
        // Goes to the foreground before any slow setup; notif() creates the channel this needs.
        startForeground(1, notif());
        // baseDir must be known before cfgFile, config loading and asset copying, which all
        // resolve paths under it.
        baseDir = pickBaseDir();
        cfgFile = new File(baseDir, "config.json");
        cfg = Config.load(cfgFile);
        Log.e(TAG, "config loaded: refresh=" + cfg.refresh + " screens=" + cfg.screens.size());
        copyMissingAssets();

        // 延时检查并修复权限，有修复则重载
        handler.postDelayed(new Runnable() { @Override public void run() {
            // Permission repair runs off the main thread after a 5 s delay; only a non-empty
            // result triggers reloadAll, posted back to the main thread.
            new Thread(new Runnable() { @Override public void run() {
                try {
                    String lost = Perms.checkAndFix(DashService.this);
                    if (lost != null && !lost.isEmpty()) {
                        Log.e(TAG, "perms fixed, rebuild screens");
                        handler.post(new Runnable() { @Override public void run() { reloadAll(); } });
                    }
                } catch (Throwable t) { Log.e(TAG, "perms thread fail: " + t); }
            } }, "ovdash-perms").start();
        } }, 5000L);

        // 延时处理待完成的升级
        handler.postDelayed(new Runnable() { @Override public void run() {
            // Pending upgrades are handled 20 s after creation, after startup work has settled.
            Updater.checkPending(DashService.this);
        } }, 20000L);

        // 绑定车辆信号服务
        boolean bindOk = signals.bind(getPackageName());
        Log.e(TAG, "signals bind=" + bindOk);
        // Extra signal definitions load from baseDir whether or not the bind succeeded.
        signals.loadExtra(baseDir);
        if (bindOk) {
            // Subscribing and priming the cache happen on a separate thread and only after a
            // successful bind.
            new Thread(new Runnable() { @Override public void run() {
                Log.e(TAG, "subscribe=" + signals.subscribeAll());
                signals.primeCache();
            } }, "ovdash-subscribe").start();
        }
        MediaCenterReader.init(this);

        // 前台应用变化时触发显隐检查
        TopWatcher.onChange = new Runnable() { @Override public void run() { handler.post(topChecker); } };

        startWatchdog();
        // The observer starts before screens are built, so edits made while screens are being
        // created still trigger a reload.
        startObserver();
        buildScreens();
        startHttp();
        startTripStore();

        // Registered late, so control broadcasts only arrive once screens, HTTP and the trip store
        // exist.
        registerReceiver(rx, filter(), RECEIVER_NOT_EXPORTED);   // 不导出（Android 13 起生效）：只收本应用及 root/system 的广播

        // The collect loop starts last, after buildScreens has set active; otherwise its first
        // cycles would see no screens and skip collecting.
        bgThread = new HandlerThread("ovdash-collect");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
        bgHandler.post(loop);
        Log.e(TAG, "service ready dir=" + baseDir);
    }

    @Override public int onStartCommand(Intent i, int f, int id) {
        return START_STICKY;   // 被杀后自动重启
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have set svc, so only clear it when it still refers to this
        // one.
        if (svc == this) svc = null;
        // Cancels topChecker and any pending delayed startup tasks, such as the permission check
        // and pending-upgrade check.
        handler.removeCallbacksAndMessages(null);
        try { unregisterReceiver(rx); } catch (Throwable ignored) {}
        if (observer != null) observer.stopWatching();
        destroyAll();
        if (http != null) { http.stop(); http = null; }
        if (tripStore != null) { tripStore.close(); tripStore = null; }
        if (bgHandler != null) bgHandler.removeCallbacksAndMessages(null);
        // quitSafely lets messages already due run, while removeCallbacksAndMessages above has
        // dropped the rescheduled loop.
        if (bgThread != null) bgThread.quitSafely();
        super.onDestroy();
        Log.e(TAG, "destroyed");
    }

    // 重启：1.2s 后重新启动前台服务，然后停止自身
    private void restartSelf() {
        Log.e(TAG, "restart requested");
        Context app = getApplicationContext();
        final Intent i = new Intent(app, DashService.class);
        // A fresh Handler is used because onDestroy clears only the service's own handler; a
        // runnable posted there would be cancelled by the stopSelf below before it could restart
        // the service.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                try { app.startForegroundService(i); } catch (Throwable t) { Log.e(TAG, "restart fail: " + t); }
            }
        }, 1200L);
        stopSelf();
    }

    // 采集线程里跑：抓取全量 JSON + 维护 tick。任何异常吞掉，绝不向上抛
    private String collectJson() {
        // Returns null instead of collecting while no overlay is active, so the loop keeps its
        // heartbeat but reads no signals.
        if (pumping || !active) return null;
        pumping = true;
        try {
            MediaCenterReader.refresh();   // 连接后轮询车机媒体中心
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            JSONObject o = signals.collect(lm, this);
            // _tick rises once per successful collect, letting pages tell new samples from
            // repeated ones.
            tick++;
            o.put("_tick", tick);
            lastObj = o;   // 供 feedTrip 使用
            // 注入车机侧状态：是否在车机桌面 + 当前前台 app
            try { o.put("onDesktop", isOnDesktop()); if (topPkg != null) o.put("fgApp", topPkg); } catch (Throwable ignored) {}
            return o.toString();
        } catch (Throwable t) {
            Log.e(TAG, "collect fail: " + t);
            return null;
        } finally {
            pumping = false;
        }
    }

    /**
     * Tears down all existing overlays and display waits first, so rebuilding never leaves
     * duplicate windows; disabled screens are skipped with a log line.
     */
    private void buildScreens() {
        destroyAll();
        for (final Config.Screen sc : cfg.screens) {
            if (!sc.enabled) {
                Log.e(TAG, "screen disabled: display=" + sc.display);
                continue;
            }
            createScreen(sc);
        }
        // Screens still waiting for their display are not counted yet; createScreen recomputes
        // active when one is finally built.
        active = !screens.isEmpty();
        Log.e(TAG, "active screens=" + screens.size() + " active=" + active);
        // Clears any scheduled check before deciding whether one is needed under the new config.
        handler.removeCallbacks(topChecker);
        if (active && needTopCheck()) handler.post(topChecker);
    }

    /**
     * Called from buildScreens and again from a display listener once a missing display appears;
     * the Display object is needed to make a display-specific context.
     */
    private void createScreen(final Config.Screen sc) {
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        final Display d = dm.getDisplay(sc.display);
        if (d == null) {
            // 显示器未就绪：注册监听，添加后再创建
            if (!waiting.add(sc.display)) {
                Log.e(TAG, "display " + sc.display + " not ready, already waiting");
                return;
            }
            Log.e(TAG, "display " + sc.display + " not ready, waiting");
            // One-shot listener: on the matching add it unregisters itself, drops its bookkeeping
            // and posts createScreen; it is registered on the main handler, so callbacks arrive
            // there.
            DisplayManager.DisplayListener l = new DisplayManager.DisplayListener() {
                @Override public void onDisplayAdded(int id) {
                    if (id == sc.display) {
                        waiting.remove(sc.display);
                        dm.unregisterDisplayListener(this);   // 一次性：屏已建，不再监听
                        displayWaits.remove(this);
                        handler.post(new Runnable() { @Override public void run() { createScreen(sc); } });
                    }
                }
                @Override public void onDisplayRemoved(int id) {
                    Log.e(TAG, "display removed " + id);
                }
                @Override public void onDisplayChanged(int id) {}
            };
            displayWaits.add(l);
            dm.registerDisplayListener(l, handler);
            return;
        }

        ScreenCtx ctx = new ScreenCtx();
        ctx.cfg      = sc;
        ctx.slotName = slotNameOf(sc);
        ctx.disp     = d;
        ctx.lp       = makeLp(sc);
        buildWeb(ctx);

        // 仅桌面显示的屏，当前不在桌面时先不挂载
        if (!sc.onlyOnDesktop || sc.launcherPkg.equals(currentTop())) {
            try {
                ctx.wm.addView(ctx.web, ctx.lp);
                ctx.attached = true;
            } catch (Throwable t) {
                Log.e(TAG, "addView fail display=" + sc.display + ": " + t);
                // If adding the window fails, the WebView is destroyed and the screen is dropped,
                // not kept in screens.
                ctx.web.destroy();
                ctx.web = null;
                return;
            }
        }
        screens.add(ctx);
        active = !screens.isEmpty();
        Log.e(TAG, "screen created display=" + sc.display
            + " html=" + sc.html + " attached=" + ctx.attached);
    }

    /**
     * Example: with overlayClickable and display 0 the window is 700 high at y 69; otherwise a
     * height of 0 or less gives MATCH_PARENT and a height of 400 gives 400. Width is always full.
     */
    private WindowManager.LayoutParams makeLp(Config.Screen sc) {
        int h = sc.height;
        int y = 0;
        // 裁剪屏(overlayClickable && 主屏0)：固定高 700，距顶 69
        boolean crop = cfg.overlayClickable && sc.display == 0;
        if (crop) {
            h = 700;
            y = 69;
        }
        // Never focusable, so keys go to the app underneath; touches pass through too unless
        // overlayClickable is set.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                  | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 未开启可点击时不接收触摸（穿透）
        if (!cfg.overlayClickable) flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            h <= 0 ? WindowManager.LayoutParams.MATCH_PARENT : h,
            TYPE_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.TOP;   // 左上定位；裁剪屏下移 y=69
        lp.y = y;
        return lp;
    }

    private void buildWeb(ScreenCtx ctx) {
        // A context bound to the target display makes the WindowManager and WebView place the
        // window on that display, not the default one.
        Context dc = createDisplayContext(ctx.disp);
        ctx.wm  = (WindowManager) dc.getSystemService(WINDOW_SERVICE);
        ctx.web = new WebView(dc);
        Log.e(TAG, "display=" + ctx.cfg.display + " density=" + dc.getResources().getDisplayMetrics().density + " dpi=" + dc.getResources().getDisplayMetrics().densityDpi);
        // Fully transparent background so only the page's own drawing covers the content
        // underneath.
        ctx.web.setBackgroundColor(0x00000000);
        ctx.web.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);

        WebSettings set = ctx.web.getSettings();
        set.setJavaScriptEnabled(true);
        // File access is enabled because pages are loaded from file URLs under the base directory.
        set.setAllowFileAccess(true);
        set.setAllowFileAccessFromFileURLs(true);
        set.setDomStorageEnabled(true);
        // 允许媒体无需用户手势自动播放
        set.setMediaPlaybackRequiresUserGesture(false);
        ctx.web.setWebViewClient(new WebViewClient());
        ctx.web.setVerticalScrollBarEnabled(false);
        ctx.web.setHorizontalScrollBarEnabled(false);
        loadScreen(ctx);
    }

    /**
     * No-op when the state already matches. Showing builds a WebView if none exists, otherwise
     * resumes it; hiding removes and pauses the view but keeps it for reuse, and distribute keeps
     * sending it data.
     */
    private void setScreenVisible(ScreenCtx ctx, boolean visible) {
        if (ctx.attached == visible) return;
        try {
            if (visible) {
                if (ctx.web == null) buildWeb(ctx); else ctx.web.onResume();
                ctx.wm.addView(ctx.web, ctx.lp);
                ctx.attached = true;
                Log.e(TAG, "display=" + ctx.cfg.display + " attached top=" + topPkg);
            } else {
                try { ctx.wm.removeViewImmediate(ctx.web); } catch (Throwable ignored) {}
                try { ctx.web.onPause(); } catch (Throwable ignored) {}
                ctx.attached = false;
                Log.e(TAG, "display=" + ctx.cfg.display + " hidden top=" + topPkg);
            }
        } catch (Throwable t) {
            Log.e(TAG, "show display=" + ctx.cfg.display + " fail: " + t);
        }
    }

    // top 诊断（ACTION_TOP 触发）
    private void probeTop() {
        // Diagnostic only: logs the last resumed package over the past hour from usage events,
        // then the most recently used package from daily stats over 24 hours.
        try {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
            if (usm == null) { Log.e(TAG, "top: usm null"); return; }
            long now = System.currentTimeMillis();
            UsageEvents ev = usm.queryEvents(now - 3600_000, now);
            if (ev != null) {
                UsageEvents.Event e = new UsageEvents.Event();
                String pkg = null; long best = 0; int n = 0;
                while (ev.hasNextEvent()) {
                    ev.getNextEvent(e); n++;
                    // Using >= lets a later event with the same timestamp replace an earlier one.
                    if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED
                        && e.getTimeStamp() >= best) { best = e.getTimeStamp(); pkg = e.getPackageName(); }
                }
                Log.e(TAG, "top(events) pkg=" + pkg + " n=" + n);
            } else Log.e(TAG, "top(events) null, 权限没生效?");

            List<UsageStats> st = usm.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, now - 86_400_000, now);
            if (st == null) { Log.e(TAG, "top(stats) null"); return; }
            UsageStats bestStats = null;
            for (UsageStats s : st)
                if (s.getLastTimeUsed() > 0 && (bestStats == null
                    || s.getLastTimeUsed() > bestStats.getLastTimeUsed())) bestStats = s;
            Log.e(TAG, "top(stats) size=" + st.size() + " best="
                + (bestStats == null ? "null" : bestStats.getPackageName()
                    + " ago=" + (now - bestStats.getLastTimeUsed()) + "ms"));
        } catch (Throwable t) {
            Log.e(TAG, "top fail: " + t);
        }
    }

    // 由 UsageEvents 取最近进入前台的包名（忽略自身）；无新事件或查询失败时沿用 topPkg
    private String currentTop() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        // Without UsageStatsManager it falls back to TopWatcher's package when that is connected,
        // otherwise to the cached topPkg.
        if (usm == null) return TopWatcher.connected ? TopWatcher.topPkg : topPkg;
        long now = System.currentTimeMillis();
        // 查询区间：[上次检查-1s, now]，首次为最近 1 小时
        long start = topCheckedAt > 0 ? topCheckedAt - 1000 : now - 3600_000;
        try {
            UsageEvents ev = usm.queryEvents(start, now);
            if (ev != null) {
                UsageEvents.Event e = new UsageEvents.Event();
                String pkg = null; long best = 0;
                while (ev.hasNextEvent()) {
                    ev.getNextEvent(e);
                    if (e.getEventType() != UsageEvents.Event.ACTIVITY_RESUMED) continue;
                    if (e.getTimeStamp() >= best) { best = e.getTimeStamp(); pkg = e.getPackageName(); }
                }
                if (pkg != null && !getPackageName().equals(pkg)) {
                    if (!pkg.equals(topPkg)) Log.e(TAG, "top -> " + pkg);
                    topPkg = pkg;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "currentTop fail: " + t);
        }
        // Advanced even when the query threw, so the next query starts from now rather than
        // reaching back an hour.
        topCheckedAt = now;
        return topPkg;
    }

    /**
     * True only when an enabled screen targets display 0; topChecker is scheduled only then,
     * although it updates every screen when it runs.
     */
    private boolean needTopCheck() {
        for (Config.Screen sc : cfg.screens)
            if (sc.enabled && sc.display == 0) return true;
        return false;
    }

    private void destroyAll() {
        handler.removeCallbacks(topChecker);
        // 注销等待显示器的监听：重建时按新配置重新等待，销毁后不再建屏
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Pending display listeners are unregistered so a screen from an old config is not built
        // when its display appears later.
        for (DisplayManager.DisplayListener l : displayWaits) dm.unregisterDisplayListener(l);
        displayWaits.clear();
        waiting.clear();
        for (ScreenCtx ctx : screens) {
            try {
                // Only attached views are removed from the window manager; every WebView is then
                // destroyed, attached or not.
                if (ctx.attached && ctx.wm != null && ctx.web != null) {
                    ctx.wm.removeViewImmediate(ctx.web);
                    ctx.attached = false;
                }
            } catch (Throwable ignored) {}
            try { if (ctx.web != null) ctx.web.destroy(); } catch (Throwable ignored) {}
        }
        screens.clear();
        active = false;
    }

    /**
     * Resolution order example: a missing "/x/y/dash.html" falls back to baseDir/dash.html if that
     * exists, otherwise to baseDir/ui-main.html, which is copied from assets when absent.
     */
    private void loadScreen(ScreenCtx ctx) {
        File f = resolve(ctx.cfg.html);
        if (!f.exists() && ctx.cfg.html.startsWith("/")) {
            File moved = new File(baseDir, new File(ctx.cfg.html).getName());
            if (moved.exists()) {
                Log.e(TAG, "fallback " + ctx.cfg.html + " -> " + moved.getName());
                f = moved;
            }
        }
        if (!f.exists()) {
            f = new File(baseDir, "ui-main.html");
            if (!f.exists()) copyAsset("ui-main.html", f);
            Log.e(TAG, "fallback to default ui-main.html for " + ctx.cfg.html);
        }
        String url = Uri.fromFile(f).toString();
        // 裁剪屏 -> ?cropped=1，页面据此切换裁剪样式
        if (cfg.overlayClickable && ctx.cfg.display == 0)
            url = url + (url.indexOf('?') >= 0 ? "&" : "?") + "cropped=1";
        Log.e(TAG, "load screen display=" + ctx.cfg.display + " url=" + url + " exists=" + f.exists());
        // A direct reload without rebuilding, which is how html edits seen by the observer are
        // applied.
        ctx.web.loadUrl(url);
    }

    /**
     * Runs on the main thread. It drops the closing brace of the shared JSON and appends
     * per-screen fields: {"_tick":5} for slot "ui-main" at height 720 becomes
     * {"_tick":5,"_slot":"ui-main","_h":720}. The leading comma is valid because collectJson
     * always adds _tick.
     */
    private void distribute(String json) {
        for (ScreenCtx ctx : screens) {
            if (ctx.web == null) continue;
            try {
                // 每屏需不同 _slot/_h：注入后再 eval
                String injected = json.substring(0, json.length()-1)
                    + ",\"_slot\":\"" + ctx.slotName + "\",\"_h\":" + ctx.cfg.height + "}";
                // onData is only called if the page has defined it, so a page that is still
                // loading simply misses that sample.
                ctx.web.evaluateJavascript("window.onData&&window.onData(" + injected + ")", null);
            } catch (Throwable t) {
                Log.e(TAG, "distribute fail display=" + ctx.cfg.display + ": " + t);
            }
        }
    }

    // ACTION_SCAN：读 keys.txt -> 扫描 -> scan.txt
    private void doScan() {
        // keys.txt rules: blank lines and lines starting with # are skipped, and "SPEED | note"
        // yields "SPEED"; a line starting with | has bar 0 and is kept whole.
        try {
            File keysFile = new File(baseDir, "keys.txt");
            if (!keysFile.exists()) copyAsset("keys.txt", keysFile);
            List<String> keys = new ArrayList<>();
            BufferedReader br = new BufferedReader(new FileReader(keysFile));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) continue;
                    int bar = line.indexOf('|');
                    if (bar > 0) line = line.substring(0, bar).trim();   // 取 | 前的 key
                    keys.add(line);
                }
            } finally { br.close(); }
            File out = new File(baseDir, "scan.txt");
            // The signal layer scans the listed keys and writes its results to scan.txt in
            // baseDir.
            signals.scanKeys(getPackageName(), keys.toArray(new String[0]), out);
            Log.e(TAG, "scan finished -> " + out);
        } catch (Throwable t) {
            Log.e(TAG, "doScan fail: " + t);
        }
    }

    // 喂行程库：档位变化时调用 onGear；D 档时记录轨迹点
    private void feedTrip() {
        // Needs an open store and a sample from the same cycle; a missing or negative trip meter
        // returns before gear tracking, so such samples change neither lastGear nor the trip.
        TripStore t = tripStore; JSONObject o = lastObj; if (t == null || o == null || !t.isOpen()) return;
        long now = System.currentTimeMillis();
        int gear = o.optInt("GEAR", -999);
        double tripKmD = o.optDouble("IPK_TRIPMETER_TRIP1", Double.NaN);
        if (Double.isNaN(tripKmD) || tripKmD < 0) return;
        // Values are stored as scaled integers: a trip of 12.345 km becomes 12345, and SOC 56.7 %
        // becomes 56700.
        int tkm = toInt(tripKmD * 1e3);                       // 当前行程里程(km*1e3)
        int aec = toInt(o.optDouble("IPK_AVERAGE_PC_AEC1", 0) * 1e3);   // 平均能耗(*1e3)
        // 实时 SOC(%*1e3)
        int liveSoc = toInt(o.optDouble("BMS_SOC_PERCENT", 0) * 1e3);
        // Any change, including leaving or entering D, is reported with odometer and current trip
        // figures so the store can open or close trips.
        if (gear != lastGear) {                               // 任何档位变化都通知 onGear
            Log.e(TAG, "gear " + lastGear + " -> " + gear);
            lastGear = gear;
            t.onGear(gear, now, tkm, aec, liveSoc, toInt(o.optDouble("ODO_DISP", 0) * 1e3));
        }
        // 插点仅 D 档
        if (gear != cfg.gearD) return;
        // Coordinates are scaled by 1e7, so 31.2304 becomes 312304000; even 180 degrees times 1e7
        // stays inside int range.
        t.addPoint(now, toInt(o.optDouble("lat", 0) * 1e7), toInt(o.optDouble("lon", 0) * 1e7),
                   toInt(o.optDouble("SPEED", 0) * 1e3),
                   liveSoc, aec,
                   toInt(o.optDouble("BMS_DISP_PACK_CURRENT_ORG", 0) * 1e3),
                   toInt(o.optDouble("BMS_DISP_PACK_VOL_ORG", 0) * 1e3));
    }
    /**
     * NaN and infinite inputs become 0 rather than a meaningless cast result.
     */
    private static int toInt(double v) { return (Double.isNaN(v) || Double.isInfinite(v)) ? 0 : (int) Math.round(v); }

    // ===== 内部 =====

    private void startTripStore() {
        // Always closes the current store first, so a reload never leaves two stores writing; with
        // trips off, tripStore ends up null.
        if (tripStore != null) { tripStore.close(); tripStore = null; }
        if (!cfg.tripEnabled) { Log.e(TAG, "trip store off"); return; }
        File dbFile;
        if ("usb".equals(cfg.tripStorage)) {
            File usb = Paths.usbRoot(this);
            // With USB storage selected but no USB root found, nothing is recorded until the next
            // restart of the store.
            if (usb == null) { Log.e(TAG, "trip store: usb 未挂载，不记录"); return; }
            dbFile = new File(new File(usb, "ovdash"), "ovdash.db");
        } else {
            dbFile = new File(baseDir, "ovdash.db");
        }
        TripStore t = new TripStore();
        t.setFlushSec(cfg.tripFlushSec);
        t.setGear(cfg.gearD, cfg.gearP);
        // Only a store that opened is trimmed to the retention days, published through tripStore
        // and backed up; otherwise tripStore stays null.
        if (t.open(dbFile)) {
            t.trim(cfg.tripRetainDays);
            tripStore = t;
            backupTrips();
        }
    }

    // 行程备份：导出到备份目录下的 trips.jsonl
    private void backupTrips() {
        // Exports trips to trips.jsonl in the backup directory, creating the directory first and
        // giving up if that fails.
        if (tripStore == null) return;
        File out = Paths.backupDir();
        if (!out.exists() && !out.mkdirs()) { Log.e(TAG, "backup dir fail: " + out); return; }
        tripStore.backup(new File(out, "trips.jsonl"));
    }

    private void startHttp() {
        if (http != null) { http.stop(); http = null; }
        if (!cfg.httpEnabled) { Log.e(TAG, "http off"); return; }
        // The provider reads lastJson on each request, so the server always returns the latest
        // sample, or null before the first one.
        HttpFeed h = new HttpFeed(cfg.httpPort, getCacheDir(), this, new HttpFeed.Provider() {
            @Override public String json() { return lastJson; }
        });
        if (h.start()) { http = h; Log.e(TAG, "http on 0.0.0.0:" + cfg.httpPort); }
    }

    // 轻量重载：只更新刷新间隔、http 与行程相关配置，不重建屏幕
    private void applyConfigLight() {
        // Copies selected fields into the existing cfg rather than replacing it, so built screens
        // keep their settings. Both change flags are computed before overwriting, since afterwards
        // old and new would compare equal.
        Config n = Config.load(cfgFile);
        boolean httpChanged = n.httpEnabled != cfg.httpEnabled || n.httpPort != cfg.httpPort;
        cfg.refresh    = n.refresh;
        cfg.topCheckMs = n.topCheckMs;
        cfg.httpEnabled = n.httpEnabled; cfg.httpPort = n.httpPort;
        if (httpChanged) startHttp();   // 仅 http 开关/端口变才重启 http
        boolean tripChanged = n.tripEnabled != cfg.tripEnabled
            || !n.tripStorage.equals(cfg.tripStorage)
            || n.tripFlushSec != cfg.tripFlushSec
            || n.tripRetainDays != cfg.tripRetainDays;
        cfg.tripEnabled = n.tripEnabled; cfg.tripStorage = n.tripStorage; cfg.tripRetainDays = n.tripRetainDays; cfg.tripFlushSec = n.tripFlushSec;
        // Gear and minimum-trip values are copied every time, but an open store only receives
        // gears through setGear in startTripStore, which runs only when one of the four trip
        // fields above changed; feedTrip reads cfg.gearD directly.
        cfg.gearP = n.gearP; cfg.gearD = n.gearD;
        cfg.tripMinDur = n.tripMinDur; cfg.tripMinOdo = n.tripMinOdo;
        if (tripChanged) startTripStore();   // 仅行程开关/存储设置变才重开
        Log.e(TAG, "light config: refresh=" + cfg.refresh + " http=" + cfg.httpEnabled + ":" + cfg.httpPort);
    }

    private void startObserver() {
        // 监测 baseDir 下 config.json / html 文件改动
        observer = new FileObserver(baseDir.getAbsolutePath(), FileObserver.CLOSE_WRITE) {
            @Override public void onEvent(int ev, final String path) {
                if (path == null) return;
                handler.post(new Runnable() { @Override public void run() {
                    if ("config.json".equals(path)) {
                        Log.e(TAG, "config.json changed");
                        reloadAll();
                        return;
                    }
                    for (ScreenCtx ctx : screens) {
                        // Only screens whose html setting is exactly this bare name match;
                        // absolute or nested paths are never reloaded from here.
                        if (path.equals(ctx.cfg.html)) {
                            Log.e(TAG, "html changed: " + path);
                            loadScreen(ctx);
                            break;
                        }
                    }
                } });
            }
        };
        try { observer.startWatching(); } catch (Throwable t) { Log.e(TAG, "observer fail: " + t); }
    }

    private void startWatchdog() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(this, Watchdog.class);
            // Same component and request code each time, and FLAG_UPDATE_CURRENT, so arming again
            // replaces the existing alarm rather than adding one.
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                WATCHDOG_MS, WATCHDOG_MS, pi);
            Log.e(TAG, "watchdog armed");
        } catch (Throwable t) { Log.e(TAG, "watchdog fail: " + t); }
    }

    // 取数据根目录，并从旧的外部私有目录迁移文件
    private File pickBaseDir() {
        // The root comes from Paths; files from the app's external files directory are copied in
        // before it is used.
        File root = Paths.root(this);
        migrateLegacy(getExternalFilesDir(null), root);
        return root;
    }

    // 一次性迁移：旧目录文件复制到新目录（新目录已有 config.json 则跳过）
    private void migrateLegacy(File legacy, File dir) {
        // Skipped once the destination has config.json, and per file when the destination file
        // already exists; only plain files are copied.
        if (legacy == null || dir == null || new File(dir, "config.json").exists()) return;
        File[] fs = legacy.listFiles();
        if (fs == null) return;
        int n = 0;
        for (File f : fs) {
            if (!f.isFile()) continue;
            File dst = new File(dir, f.getName());
            if (dst.exists()) continue;
            try { Files.copy(f.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING); n++; }
            catch (Throwable t) { Log.e(TAG, "migrate fail " + f.getName() + ": " + t); }
        }
        Log.e(TAG, "migrated " + n + " files -> " + dir);
    }

    /**
     * Example: a stamp of "1.2" with versionName "1.3" overwrites ui-main.html, ui-cluster.html
     * and keys.txt in baseDir and writes "1.3"; with equal versions nothing in baseDir is touched,
     * so user edits survive until the next version change.
     */
    private void copyMissingAssets() {
        // 版本记在 .asset-ver；版本变化时覆盖 ui 资源和 keys.txt
        String v = verName();
        File stamp = new File(baseDir, ".asset-ver");
        String cur = ""; if (stamp.exists()) { BufferedReader br = null; try { br = new BufferedReader(new InputStreamReader(new FileInputStream(stamp), "UTF-8")); String line = br.readLine(); if (line != null) cur = line.trim(); } catch (Throwable ignored) {} finally { try { if (br != null) br.close(); } catch (Throwable ignored) {} } }
        if (!v.equals(cur)) {
            copyAsset("ui-main.html", new File(baseDir, "ui-main.html"));
            copyAsset("ui-cluster.html", new File(baseDir, "ui-cluster.html"));
            copyAsset("keys.txt", new File(baseDir, "keys.txt"));   // 扫描用 key 清单，随版同步
            writeStamp(stamp, v);
            Log.e(TAG, "assets synced " + (cur.isEmpty()?"(new)":cur) + " -> " + v);
        }
        File dir = Paths.downloadDir();
        // listFiles returns null when the directory is missing or unreadable, which the check
        // below treats like an empty directory.
        File[] existing = dir.listFiles(new FilenameFilter() {
            @Override public boolean accept(File d, String n) { return n != null && n.endsWith(".html"); }
        });
        // 目录不存在或没有 html 时才放默认 ui
        if (!dir.exists() || existing == null || existing.length == 0) {
            // Default pages go into the download directory only when it holds no html at all, so
            // existing user pages there are never overwritten.
            copyAsset("ui-main.html", new File(dir, "ui-main.html"));
            copyAsset("ui-cluster.html", new File(dir, "ui-cluster.html"));
        }
    }

    private String verName() {
        // A lookup failure yields "unknown", which is then compared and stamped like any other
        // version string.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Throwable t) { return "unknown"; }
    }

    private void writeStamp(File f, String v) {
        FileOutputStream os = null;
        try { os = new FileOutputStream(f); os.write((v + "\n").getBytes("UTF-8")); }
        catch (Throwable t) { Log.e(TAG, "write .asset-ver fail: " + t); }
        finally { try { if (os != null) os.close(); } catch (Throwable ignored) {} }
    }

    /**
     * Creates missing parent directories, then streams the asset in 8 KB chunks; failures are
     * logged and never thrown, so callers continue.
     */
    private void copyAsset(String name, File dst) {
        InputStream is = null; FileOutputStream os = null;
        try {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            is = getAssets().open(name);
            os = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            // Closing here surfaces write errors inside the try; the finally closes again for the
            // error paths, which is harmless on closed streams.
            is.close();
            os.close();
            Log.e(TAG, "asset copied: " + name);
        } catch (Throwable t) {
            Log.e(TAG, "copy asset fail " + name + ": " + t);
        } finally {   // 出错时也关闭流
            try { if (is != null) is.close(); } catch (Throwable ignored) {}
            try { if (os != null) os.close(); } catch (Throwable ignored) {}
        }
    }

    // 相对路径 -> baseDir 下；/ 开头 -> 绝对路径
    private File resolve(String p) {
        // A null html setting resolves to the default page in baseDir.
        if (p == null) return new File(baseDir, "ui-main.html");
        return p.startsWith("/") ? new File(p) : new File(baseDir, p);
    }

    // 槽位名 = 显式 name；缺省为 html 文件名去扩展名（"ui-main.html"->"ui-main"）。注入数据的 _slot 字段。
    private static String slotNameOf(Config.Screen sc) {
        String nm = sc.name;
        if (nm != null && !nm.isEmpty()) return nm;
        String h = sc.html == null ? "" : sc.html;
        int dot = h.lastIndexOf('.');
        return dot > 0 ? h.substring(0, dot) : h;
    }

    private IntentFilter filter() {
        IntentFilter f = new IntentFilter(ACTION_STOP);
        f.addAction(ACTION_RELOAD);
        f.addAction(ACTION_CONFIG);
        f.addAction(ACTION_RESTART);
        f.addAction(ACTION_UPDATE);
        f.addAction(ACTION_ADBTEST);
        f.addAction(ACTION_ADBINSTALL);
        f.addAction(ACTION_PROBE);
        f.addAction(ACTION_SCAN);
        f.addAction(ACTION_TOP);
        f.addAction(ACTION_MC);
        f.addAction(ACTION_JSON);
        f.addAction(ACTION_MEDIA);
        f.addAction(ACTION_CHECK);
        return f;
    }

    // 当前前台是否为车机桌面：取首个 onlyOnDesktop 屏的 launcherPkg 与 topPkg 比较（无则用 com.zone.hmi.launcher）
    private boolean isOnDesktop() {
        String t = topPkg; if (t == null) return false;
        String lp = "com.zone.hmi.launcher";
        for (Config.Screen s : cfg.screens) if (s.onlyOnDesktop && s.launcherPkg != null) { lp = s.launcherPkg; break; }
        return lp.equals(t);
    }

    /**
     * Replaces cfg with a fresh load, then rebuilds screens and restarts HTTP and the trip store
     * unconditionally, unlike applyConfigLight.
     */
    private void reloadAll() {
        cfg = Config.load(cfgFile);
        Log.e(TAG, "reload config: refresh=" + cfg.refresh + " screens=" + cfg.screens.size());
        buildScreens();
        startHttp();
        startTripStore();
    }

    // ===== 容器 =====

    private static final class ScreenCtx {
        Config.Screen cfg;
        String slotName;        // 槽位名
        Display disp;
        WindowManager wm;
        WebView web;
        WindowManager.LayoutParams lp;
        boolean attached;
    }

    /**
     * startForeground needs a channel; creating channel "d" again on later starts keeps the
     * existing channel, with low importance so no sound is made.
     */
    private Notification notif() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("d", "ov.dash", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, "d")
            .setContentTitle("ov.dash").setContentText("HUD running")
            .setSmallIcon(android.R.drawable.ic_menu_info_details).build();
    }
}
