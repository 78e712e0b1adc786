/*
 * Reached by DashService's repeating alarm. Starts the service when it is not alive in this
 * process, and asks a live service to restart when its heartbeat (prefs "cfg", key "hb", written
 * on every loop) is older than the alarm period.
 */
package ov.dash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Watchdog extends BroadcastReceiver {
    private static final String TAG = "OVDASH";
    private static final long PERIOD_MS = 2 * 60_000L;

    @Override public void onReceive(Context ctx, Intent i) {
        if (DashService.config() == null) {
            Log.e(TAG, "watchdog: service dead, start");
            ctx.startForegroundService(new Intent(ctx, DashService.class));
            return;
        }
        long hb = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).getLong("hb", 0);
        if (System.currentTimeMillis() - hb > PERIOD_MS) {
            Log.e(TAG, "watchdog: heartbeat stale, restart");
            ctx.sendBroadcast(new Intent(DashService.ACTION_RESTART).setPackage(ctx.getPackageName()));
        }
    }
}
