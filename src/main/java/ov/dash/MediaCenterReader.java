/*
 * Keeps a process-wide binder connection to a media-center service and a snapshot of its
 * now-playing fields. init stores the application context and starts binding. ensureBound retries
 * at most every five seconds while unbound. refresh runs once on connect, and callers call it
 * later to poll. Each refresh sends transaction 21 with the interface token and rewrites the
 * volatile snapshot fields that other threads read.
 */
package ov.dash;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds com.zone.service.mediacenter.MediaCenterService and reads its now-playing
 * metadata over raw binder transactions — no AIDL jar needed.
 *
 * Interface descriptor "com.zone.api.mediacenter.IMediaService"; transaction 21 returns
 * an int flag, a kind string, then a loose sequence of strings [title, artist, album]
 * and a duration in ms, parsed tolerantly.
 */
final class MediaCenterReader {
    private static final String TAG = "OVDASH";
    private static final String PKG = "com.zone.service.mediacenter";
    private static final String CLS = "com.zone.service.mediacenter.MediaCenterService";
    private static final String DESC = "com.zone.api.mediacenter.IMediaService";

    private static Context ctx;
    private static volatile IBinder svc;
    /**
     * Marks a bind in flight so repeated ensureBound calls don't start parallel binds. It is
     * cleared on connect, on disconnect, and when the bind fails.
     */
    private static volatile boolean binding;
    private static long lastBind;

    // Latest snapshot pulled from the service.
    static volatile String title = "";
    static volatile String artist = "";
    static volatile String album = "";
    static volatile long durationMs;
    /** Kind string reported by the service with each snapshot. */
    static volatile String kind = "";

    /** Stores the application context and starts binding to the service. */
    static void init(Context c) {
        ctx = c.getApplicationContext();
        ensureBound();
    }

    private static final ServiceConnection CONN = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) {
            // Refreshes immediately so the fields are filled without waiting for a caller to poll.
            svc = b; binding = false;
            Log.e(TAG, "mediacenter connected");
            refresh();
        }
        @Override public void onServiceDisconnected(ComponentName n) {
            // With svc null, the next refresh goes through ensureBound and rebinds, subject to the
            // five-second throttle.
            svc = null; binding = false;
        }
    };

    private MediaCenterReader() {}

    private static void ensureBound() {
        if (ctx == null || svc != null || binding) return;
        long now = System.currentTimeMillis();
        // Throttle trace: an attempt at t=0 makes calls at t=3000 return early, and a call at
        // t=5000 tries again.
        if (now - lastBind < 5000) return;
        lastBind = now; binding = true;
        try {
            Intent i = new Intent("com.zone.api.mediacenter.IMediaService");
            i.setClassName(PKG, CLS);
            boolean ok = ctx.bindService(i, CONN, Context.BIND_AUTO_CREATE);
            Log.e(TAG, "mediacenter bind ret=" + ok);
            // A false return means no connection callback will follow. binding is reset here,
            // otherwise no later attempt would ever start.
            if (!ok) binding = false;
        } catch (Throwable e) { binding = false; Log.e(TAG, "mediacenter bind fail: " + e); }
    }

    /**
     * Reads the latest snapshot from the bound mediacenter. The first non-numeric string
     * is the title, the second the artist, the third the album; a numeric token above
     * 1000 is taken as the duration.
     */
    static void refresh() {
        ensureBound();
        IBinder b = svc;
        if (b == null) return;
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(DESC);
            b.transact(21, d, r, 0);
            r.readException();                 // throws if the service side failed
            int present = r.readInt();
            String k = r.readString();
            kind = k != null ? k : "";
            // A zero flag clears title, artist, album and duration, but kind keeps the value just
            // read.
            if (present == 0) { title = ""; artist = ""; album = ""; durationMs = 0; return; }
            List<String> strs = new ArrayList<String>();
            long dur = 0;
            // Scanning stops at the end of the reply or once 200 strings have been kept.
            while (r.dataPosition() < r.dataSize() && strs.size() < 200) {
                int mark = r.dataPosition();
                try {
                    String s = r.readString();
                    if (s == null || s.isEmpty()) continue;
                    // Purely numeric tokens never become text. For example "215000" sets dur to
                    // 215000, while "42" is dropped. The last numeric value above 1000 wins.
                    if (s.matches("\\d{1,12}")) {
                        long v = Long.parseLong(s);
                        if (v > 1000) dur = v;     // numeric token: treat as duration
                        continue;
                    }
                    // Tokens of 30 or more hex digits and dashes are dropped.
                    if (s.matches("[0-9a-fA-F-]{30,}")) continue; // skip hex ids / UUIDs
                    strs.add(s);
                } catch (Throwable ignore) {
                    // When a string can't be read, the position is rewound and an int is read
                    // instead. If that also fails, the scan ends.
                    r.setDataPosition(mark);
                    try { int n = r.readInt(); if (n > 1000) dur = n; } catch (Throwable i2) { break; }
                }
            }
            // Fields the reply does not carry are cleared, so no value of the previous track
            // stays. durationMs is always overwritten, with 0 when none was found.
            title = strs.size() > 0 ? strs.get(0) : "";
            artist = strs.size() > 1 ? strs.get(1) : "";
            album = strs.size() > 2 ? strs.get(2) : "";
            durationMs = dur;
            Log.e(TAG, "mc -> " + title + " / " + artist + " / " + album
                    + " kind=" + kind + " n=" + strs.size());
        } catch (Throwable e) { Log.e(TAG, "mc refresh fail: " + e); }
        finally { d.recycle(); r.recycle(); }
    }
}
