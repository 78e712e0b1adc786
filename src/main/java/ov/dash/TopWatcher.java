/*
 * Tracks which app is in the foreground from window-state-change events and, after each event and
 * on connection, scans the visible windows to find the highest-layer application window. The
 * results go into static volatile fields that other code can read without a reference to the
 * service. The optional onChange callback runs after every scan.
 */
package ov.dash;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

/**
 * 无障碍：通过 TYPE_WINDOW_STATE_CHANGED 事件感知前台应用（事件驱动，无轮询），
 * 并枚举 getWindows() 判断最上层是否有非 launcher 的应用窗。
 */
public class TopWatcher extends AccessibilityService {
    private static final String TAG = "OVDASH";

    /** 最近一次窗口状态变化事件的包名（不含自身）。 */
    static volatile String topPkg = null;
    /** 层级最高的应用窗包名（不含自身）。 */
    static volatile String topAppPkg = null;
    /** 最上层应用窗存在且不是 launcher。 */
    static volatile boolean hasAppWindow = false;
    /** 变化回调，每次事件/连接扫描后触发。 */
    static volatile Runnable onChange = null;
    /** 无障碍服务已连接时为 true。 */
    static volatile boolean connected = false;

    /**
     * Reads onChange once into a local, so a concurrent reset to null between the check and the
     * run cannot throw; any callback failure is logged, so event handling continues.
     */
    private void fire() {
        Runnable r = onChange;
        if (r != null) { try { r.run(); } catch (Throwable e) { Log.e(TAG, "a11y fire fail: " + e); } }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence pcs = event.getPackageName();
        if (pcs == null) return;
        String pkg = pcs.toString(); // 以包名为判定依据
        if (getPackageName().equals(pkg)) return; // 忽略自身窗口的事件
        // Only the log line depends on a package change; the scan and callback below run on every
        // qualifying event, even a repeated one.
        if (!pkg.equals(topPkg)) {
            topPkg = pkg;
            Log.e(TAG, "a11y top -> " + pkg + " / " + event.getClassName());
        }
        // 窗口切换时立刻扫描应用窗
        scanWindows();
        fire();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Set before the first scan, so the callback already sees the service as connected.
        connected = true;
        Log.e(TAG, "a11y connected");
        // 连接时先扫描一次
        scanWindows();
        fire();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only connected is cleared; topPkg, topAppPkg and hasAppWindow keep their last values.
        connected = false;
        Log.e(TAG, "a11y unbound");
        return super.onUnbind(intent);
    }

    /**
     * 枚举 getWindows()，取层级最高的应用窗（排除自身与非应用窗），
     * 更新 topAppPkg 与 hasAppWindow。
     */
    private void scanWindows() {
        try {
            List<AccessibilityWindowInfo> wins = getWindows();
            if (wins == null) return;
            // 记录所有应用窗（含无 root 的窗，仅用于日志），取有 root 且层级最高的一个。
            StringBuilder all = new StringBuilder();
            // Starting at -1 lets any real layer win; on equal layers the earlier window stays.
            String top = null; int topLayer = -1;
            for (AccessibilityWindowInfo w : wins) {
                AccessibilityNodeInfo root = w.getRoot();
                // A rootless window gets the "null-root" label, so it is logged but never chosen.
                String rawPkg = root == null ? "null-root" : String.valueOf(root.getPackageName());
                if (getPackageName().equals(rawPkg)) continue;
                if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                all.append(" APP[").append(rawPkg).append(" L=").append(w.getLayer()).append(']');
                int layer = w.getLayer();
                if (root != null && layer > topLayer) { topLayer = layer; top = rawPkg; }
            }
            Log.e(TAG, "wins(" + wins.size() + ")：" + all.toString());
            topAppPkg = top;
            // 最上层应用窗存在且不是 launcher 时为 true
            hasAppWindow = top != null && !top.equals("com.zone.hmi.launcher");
            Log.e(TAG, "wins -> top=" + top + " hasAppWindow=" + hasAppWindow);
        } catch (Throwable e) {
            Log.e(TAG, "scanWindows fail: " + e);
        }
    }
}
