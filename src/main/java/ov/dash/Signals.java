/*
 * Reads vehicle signals, location and media state into one JSON snapshot for a dashboard. bind()
 * asks a system service for a binder pool and then fetches thirteen per-domain service binders by
 * index. loadExtra() supplies the key-to-service list, and primeCache() and subscribeAll() then
 * fill a shared cache by direct reads and by pushed callbacks. collect() reads that cache once
 * subscribed, otherwise it polls each key with read(). probePool() and scanKeys() are separate
 * diagnostics that walk the pool by index and log or write what they find.
 */
package ov.dash;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class Signals {

    private static final String TAG = "OVDASH";


    /**
     * Interface descriptors written as the token of every transaction, so each must match the
     * service binder it is sent to.
     */
    static final String DESC_COMMON = "com.zone.api.vehicle.function.vehicleCommon.IVehicleCommonService";
    static final String DESC_HVAC = "com.zone.api.vehicle.function.hvac.IHvacService";
    static final String DESC_LIGHT = "com.zone.api.vehicle.function.light.ILightService";
    static final String DESC_WINDOW = "com.zone.api.vehicle.function.window.IWindowService";
    static final String DESC_BMS = "com.zone.api.vehicle.function.bms.IBmsService";
    static final String DESC_ADS = "com.zone.api.vehicle.function.ads.IAdsService";
    static final String DESC_AIR = "com.zone.api.vehicle.function.airoutlet.IAirOutletService";
    static final String DESC_BRAKE = "com.zone.api.vehicle.function.brake.IBrakeService";
    static final String DESC_DOOR = "com.zone.api.vehicle.function.doorlock.IDoorLockService";
    static final String DESC_MIRROR = "com.zone.api.vehicle.function.rearmirror.IRearMirrorService";
    static final String DESC_SEAT = "com.zone.api.vehicle.function.seat.ISeatService";
    static final String DESC_HUD = "com.zone.api.vehicle.function.hud.IHudService";
    static final String DESC_STEER = "com.zone.api.vehicle.function.steering.ISteeringService";
    static final String DESC_CORE = "com.zone.api.coreservice.ICoreServiceManager";
    static final String DESC_POOL = "com.zone.api.vehicle.IBinderPool";

    /**
     * Pool indices passed to query(); scanKeys() relies on them running from 0 to 12 with no gaps.
     */
    static final int IDX_ADS = 0, IDX_AIR = 1, IDX_BRAKE = 2, IDX_COMMON = 3,
            IDX_DOOR = 4, IDX_HVAC = 5, IDX_LIGHT = 6, IDX_MIRROR = 7,
            IDX_WINDOW = 8, IDX_SEAT = 9, IDX_BMS = 10, IDX_HUD = 11,
            IDX_STEER = 12;


    private static final int TX_QUERY = 1;


    /**
     * Transaction code on the core service binder that returns the pool binder.
     */
    private static final int TX_GET_POOL = 16;


    /**
     * Token the push callback must carry; onTransact rejects any parcel with a different one.
     */
    private static final String DESC_LISTENER = "com.zone.api.vehicle.common.listener.IDataChangeListener";

    private static final int TX_REGISTER = 1;

    private static final int TX_ON_DATA_CHANGED = 1;

    /**
     * Null until bind() runs, and each stays null if its own pool query failed.
     */
    private IBinder common, hvac, light, window, bms, ads, air, brake,
            door, mirror, seat, hud, steer;
    /**
     * Parallel arrays where index i pairs a signal key with its service name. loadExtra() replaces
     * both together, and collect() indexes them in step.
     */
    private String[] extraKeys = new String[0];
    private String[] extraSvcs = new String[0];


    /**
     * Volatile because subscribeAll() sets it while collect() may read it on another thread.
     */
    private volatile boolean subscribed;
    /**
     * Concurrent because DataListener writes it from binder threads while collect() reads it.
     */
    private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<String, Object>();
    /**
     * Holds a reference to each registered DataListener so the local Binder objects stay
     * reachable.
     */
    private final List<Binder> listeners = new ArrayList<Binder>();


    /**
     * Counts accepted pushes across all instances, since it is static.
     */
    static final AtomicLong pushCount = new AtomicLong();

    private Signals() {
    }

    static Signals create() {
        return new Signals();
    }


    /**
     * Reports success only when the bms binder was obtained, so the other twelve may still be null
     * after a true result.
     */
    boolean bind(String token) {
        IBinder pool = pool(core(), token);
        if (pool == null) {
            Log.e(TAG, "pool null");
            return false;
        }
        // The same pool binder is queried once per domain, and a failed query leaves only that
        // field null.
        common = query(pool, IDX_COMMON, DESC_COMMON);
        hvac = query(pool, IDX_HVAC, DESC_HVAC);
        light = query(pool, IDX_LIGHT, DESC_LIGHT);
        window = query(pool, IDX_WINDOW, DESC_WINDOW);
        bms = query(pool, IDX_BMS, DESC_BMS);
        ads = query(pool, IDX_ADS, DESC_ADS);
        air = query(pool, IDX_AIR, DESC_AIR);
        brake = query(pool, IDX_BRAKE, DESC_BRAKE);
        door = query(pool, IDX_DOOR, DESC_DOOR);
        mirror = query(pool, IDX_MIRROR, DESC_MIRROR);
        seat = query(pool, IDX_SEAT, DESC_SEAT);
        hud = query(pool, IDX_HUD, DESC_HUD);
        steer = query(pool, IDX_STEER, DESC_STEER);
        Log.e(TAG, "signals bound bms=" + (bms != null) + " common=" + (common != null)
                + " hvac=" + (hvac != null) + " light=" + (light != null));
        return bms != null;
    }


    /**
     * Maps a service name to its descriptor. Unknown names fall through to the common descriptor,
     * but svc() returns null for them, so callers skip them before any read is sent.
     */
    private String desc(String svc) {
        if ("hvac".equals(svc)) return DESC_HVAC;
        if ("light".equals(svc)) return DESC_LIGHT;
        if ("window".equals(svc)) return DESC_WINDOW;
        if ("bms".equals(svc)) return DESC_BMS;
        if ("ads".equals(svc)) return DESC_ADS;
        if ("airoutlet".equals(svc)) return DESC_AIR;
        if ("brake".equals(svc)) return DESC_BRAKE;
        if ("doorlock".equals(svc)) return DESC_DOOR;
        if ("rearmirror".equals(svc)) return DESC_MIRROR;
        if ("seat".equals(svc)) return DESC_SEAT;
        if ("hud".equals(svc)) return DESC_HUD;
        if ("steering".equals(svc)) return DESC_STEER;
        return DESC_COMMON; // common / vehicleCommon / default
    }


    /**
     * Accepts two aliases for the common service; any other unknown or null name gives null.
     */
    private IBinder svc(String svc) {
        if ("hvac".equals(svc)) return hvac;
        if ("light".equals(svc)) return light;
        if ("window".equals(svc)) return window;
        if ("bms".equals(svc)) return bms;
        if ("ads".equals(svc)) return ads;
        if ("airoutlet".equals(svc)) return air;
        if ("brake".equals(svc)) return brake;
        if ("doorlock".equals(svc)) return door;
        if ("rearmirror".equals(svc)) return mirror;
        if ("seat".equals(svc)) return seat;
        if ("hud".equals(svc)) return hud;
        if ("steering".equals(svc)) return steer;
        if ("common".equals(svc) || "vehicleCommon".equals(svc)) return common;
        return null;
    }


    /**
     * Builds the snapshot. Each section sits in its own try so one failure drops only that
     * section's fields. A signal key whose value is missing, not numeric, NaN or infinite is left
     * out, not written as null.
     */
    JSONObject collect(LocationManager lm, Context ctx) {
        JSONObject o = new JSONObject();
        try {
            // A NaN altitude means no provider had an altitude, so the field is omitted. Rounding
            // to 0 decimals turns 153.6 into 154.0.
            float alt = altitude(lm);
            if (!Float.isNaN(alt))
                o.put("alt", round(alt, 0));
            putGps(o, lm);
        } catch (Throwable ignored) {
        }
        for (int i = 0; i < extraKeys.length; i++) {
            try {
                Object val = valueOf(extraSvcs[i], extraKeys[i]);
                if (val == null) {
                    continue;
                }
                // toFloat() turns any non-Number into NaN, which the check below then filters out.
                float v = toFloat(val);
                if (!Float.isNaN(v) && !Float.isInfinite(v)) {
                    o.put(extraKeys[i], Float.valueOf(v));
                }
            } catch (Throwable ignored) {
            }
        }
        // Each media field is taken from MediaCenterReader first and from MediaListener only when
        // the first is null or empty. mediaSource has no fallback.
        try {
            String t = MediaCenterReader.title, a = MediaCenterReader.artist,
                    al = MediaCenterReader.album;
            if ((t == null || t.isEmpty()) && MediaListener.title != null)
                t = MediaListener.title;
            if ((a == null || a.isEmpty()) && MediaListener.artist != null)
                a = MediaListener.artist;
            if ((al == null || al.isEmpty()) && MediaListener.album != null)
                al = MediaListener.album;
            if (t != null && !t.isEmpty())
                o.put("mediaTitle", t);
            if (a != null && !a.isEmpty())
                o.put("mediaArtist", a);
            if (al != null && !al.isEmpty())
                o.put("mediaAlbum", al);
            if (MediaCenterReader.kind != null && !MediaCenterReader.kind.isEmpty())
                o.put("mediaSource", MediaCenterReader.kind);
            // A zero state is upgraded to 3 only when the audio service reports music is active;
            // any non-zero state is kept as is.
            int state = MediaListener.playing;
            if (state == 0 && ctx != null) {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if (am != null && am.isMusicActive())
                    state = 3;
            }
            o.put("mediaPlaying", state);
        } catch (Throwable ignored) {
        }
        try {
            // Stamped last, so it marks when the snapshot was finished.
            o.put("_ts", System.currentTimeMillis());
        } catch (Throwable ignored) {
        }
        return o;
    }


    /**
     * Checks the GPS provider, then the network provider, and keeps the newest fix that has an
     * altitude. Any exception, including a permission error, returns NaN.
     */
    float altitude(LocationManager lm) {
        if (lm == null) return Float.NaN;
        try {
            Location best = null;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = lm.getLastKnownLocation(p);
                // Only a strictly newer time replaces best, so on equal timestamps the GPS fix
                // wins.
                if (l != null && l.hasAltitude() && (best == null || l.getTime() > best.getTime()))
                    best = l;
            }
            return best != null ? (float) best.getAltitude() : Float.NaN;
        } catch (Throwable t) {
            return Float.NaN;
        }
    }


    /**
     * Unlike altitude(), this keeps the newest fix whether or not it has an altitude.
     */
    private void putGps(JSONObject o, LocationManager lm) {
        if (lm == null) return;
        Location best = null;
        // A SecurityException leaves denied true, while any other exception returns without
        // writing any field.
        boolean denied = true;
        try {
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            // Reached only when both provider lookups completed.
            denied = false;
        } catch (SecurityException se) {
            denied = true;
        } catch (Throwable t) {
            return;
        }
        try {
            // After a denial, best may still hold a fix read before the exception, so gpsFix can
            // be true while gpsPerm is false.
            o.put("gpsPerm", !denied);
            o.put("gpsFix", best != null);
            if (best == null) return;
            o.put("lat", round((float) best.getLatitude(), 6));
            o.put("lon", round((float) best.getLongitude(), 6));
            // Converts m/s to km/h, so 10 m/s becomes 36.0.
            if (best.hasSpeed()) o.put("gpsSpeed", round(best.getSpeed() * 3.6f, 1));
            if (best.hasBearing()) o.put("bearing", round(best.getBearing(), 0));
            if (best.hasAccuracy()) o.put("hAcc", round(best.getAccuracy(), 0));
            if (best.hasVerticalAccuracy())
                o.put("vAcc", round(best.getVerticalAccuracyMeters(), 0));
            // Whole seconds since the fix. 4500 ms becomes 4, and abs keeps a fix time ahead of
            // the clock positive.
            o.put("gpsAge", Math.abs((System.currentTimeMillis() - best.getTime()) / 1000));
            // Extras are copied only when they are numeric, through putNum.
            Bundle ex = best.getExtras();
            if (ex != null) {
                putNum(o, "sats", ex.get("satellites"));
                putNum(o, "cn0", ex.get("meanCn0"));
                putNum(o, "gpsStatus", ex.get("gpsStatus"));
                putNum(o, "hdop", ex.get("hdop"));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Silently skips non-numbers, NaN and infinity, so the key is absent rather than invalid.
     */
    private static void putNum(JSONObject o, String k, Object v) {
        if (!(v instanceof Number)) return;
        float f = ((Number) v).floatValue();
        if (!Float.isNaN(f) && !Float.isInfinite(f)) {
            try {
                o.put(k, Float.valueOf(f));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Rounds half up to dec places. round(12.345f, 1) gives 123.45 → 123 → 12.3, and the
     * float-to-double step can shift values near a half.
     */
    private static double round(float v, int dec) {
        double p = Math.pow(10, dec);
        return Math.round(v * p) / p;
    }


    /**
     * Reads f/keys.txt with one "key|service" entry per line. Blank lines and lines starting with
     * # are skipped.
     */
    void loadExtra(File f) {
        File keysFile = new File(f, "keys.txt");
        if (!keysFile.exists()) {
            Log.e(TAG, "loadExtra: keys.txt not found");
            return;
        }
        List<String> ks = new ArrayList<String>(), ss = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(keysFile));
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#"))
                        continue;
                    // p <= 0 drops lines with no '|' or with an empty key. "speed|common" gives
                    // key "speed" and service "common".
                    int p = line.indexOf('|');
                    if (p <= 0)
                        continue;
                    ks.add(line.substring(0, p).trim());
                    ss.add(line.substring(p + 1).trim());
                }
            } finally {
                br.close();
            }
        } catch (Throwable t) {
            Log.e(TAG, "loadExtra fail: " + t);
        }
        // Assigned even after a read error, so entries parsed before the failure are kept and
        // earlier arrays are replaced.
        extraKeys = ks.toArray(new String[0]);
        extraSvcs = ss.toArray(new String[0]);
        Log.e(TAG, "extra keys loaded=" + extraKeys.length);
    }


    /**
     * Needs bind() and loadExtra() first. Keys whose service binder is null or whose read fails
     * are not cached.
     */
    void primeCache() {
        int n = 0;
        for (int i = 0; i < extraKeys.length; i++) {
            IBinder b = svc(extraSvcs[i]);
            if (b == null) continue;
            // Polls with the same read() used in poll mode, so push-mode collect() has values
            // before the first callback.
            Object v = read(b, desc(extraSvcs[i]), extraKeys[i]);
            if (v != null) {
                cache.put(extraKeys[i], v);
                n++;
            }
        }
        Log.e(TAG, "primeCache filled=" + n + " subscribed=" + subscribed);
    }


    /**
     * Once subscribed, every key is served only from the cache, including keys whose service
     * failed to subscribe, which then have only the value primeCache() stored.
     */
    private Object valueOf(String svc, String key) {
        if (subscribed) return cache.get(key); // push mode
        IBinder b = svc(svc);                  // poll fallback
        return (b == null) ? null : read(b, desc(svc), key);
    }


    /**
     * Skips null names and drops duplicate keys within a service, so each key is registered once.
     */
    private static void addFlag(Map<String, ArrayList<String>> m, String svc, String key) {
        if (svc == null || key == null) return;
        ArrayList<String> l = m.get(svc);
        if (l == null) {
            l = new ArrayList<String>();
            m.put(svc, l);
        }
        if (!l.contains(key)) l.add(key);
    }


    /**
     * Registers one listener per service with that service's whole key list. subscribed becomes
     * true if at least one registration succeeds.
     */
    boolean subscribeAll() {
        boolean any = false;
        // group extra keys by their service
        Map<String, ArrayList<String>> groups = new HashMap<String, ArrayList<String>>();
        for (int i = 0; i < extraKeys.length; i++)
            addFlag(groups, extraSvcs[i], extraKeys[i]);
        for (Map.Entry<String, ArrayList<String>> e : groups.entrySet()) {
            IBinder b = svc(e.getKey());
            if (b == null) continue;
            try {
                DataListener dl = new DataListener();
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    // Request layout: descriptor token, callback binder, then the key list.
                    data.writeInterfaceToken(desc(e.getKey()));
                    data.writeStrongBinder(dl);
                    data.writeStringList(e.getValue());
                    b.transact(TX_REGISTER, data, reply, 0);
                    // Rethrows a remote exception, so a refused registration lands in the catch
                    // and the listener is not kept.
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
                listeners.add(dl);
                any = true;
                Log.e(TAG, "subscribed " + e.getKey() + " n=" + e.getValue().size());
            } catch (Throwable t) {
                Log.e(TAG, "subscribe " + e.getKey() + " fail: " + t);
            }
        }
        // Only assigns, so a later call where every registration fails switches back to poll mode.
        subscribed = any;
        return any;
    }


    /**
     * Receives pushed changes. Its field layout after the key mirrors the reply that read()
     * parses.
     */
    private final class DataListener extends Binder {

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Returning false for other codes lets the caller see an unknown transaction.
            if (code != TX_ON_DATA_CHANGED) return false;
            try {
                data.enforceInterface(DESC_LISTENER);
                String key = data.readString();
                // A zero flag means no payload follows, so nothing is cached.
                if (data.readInt() != 0) {
                    data.readInt();
                    data.readString();
                    data.readString();
                    // Only this value is kept; the fields before and after it are read only to
                    // consume them in order.
                    Object val = data.readValue(null);
                    data.readValue(null);
                    if (key != null && val != null) {
                        cache.put(key, val);
                        pushCount.incrementAndGet();
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "onDataChanged fail: " + t);
            }
            // Returns true even after a parse error, so the sender is not told about the failure.
            return true;
        }
    }


    /**
     * Looks up the core service by name through the hidden ServiceManager class via reflection.
     * Any failure gives null, which pool() then turns into null.
     */
    private static IBinder core() {
        try {
            java.lang.reflect.Method m = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class);
            return (IBinder) m.invoke(null, "service.coreservicemanagerservice");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Sends the caller's token with a fixed service name and an empty string, and returns the
     * binder from the reply, or null on any failure.
     */
    private static IBinder pool(IBinder core, String token) {
        if (core == null) return null;
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(DESC_CORE);
            d.writeString(token);
            d.writeString("VehicleServerService");
            d.writeString("");
            core.transact(TX_GET_POOL, d, r, 0);
            r.readException();
            return r.readStrongBinder();
        } catch (Throwable t) {
            return null;
        } finally {
            d.recycle();
            r.recycle();
        }
    }

    /**
     * Fetches the binder at one pool index; expectedDesc is not sent, so the returned binder is
     * not checked against it.
     */
    private static IBinder query(IBinder pool, int idx, String expectedDesc) {
        if (pool == null) return null;
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(DESC_POOL);
            d.writeInt(idx);
            pool.transact(TX_QUERY, d, r, 0);
            r.readException();
            return r.readStrongBinder();
        } catch (Throwable t) {
            return null;
        } finally {
            d.recycle();
            r.recycle();
        }
    }

    private static final int TX_READ = 4;


    /**
     * Static, so scanKeys() can read from binders it got itself. Returns null when the reply
     * status differs from the 2000 sent, when the presence flag is zero, or on any exception.
     */
    static Object read(IBinder b, String desc, String k) {
        if (b == null) return null;
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            // Fixed request layout: key, then ints 1 and 2000, a null string, a type name, a 0f
            // value and a null value.
            d.writeInterfaceToken(desc);
            d.writeString(k);
            d.writeInt(1);
            d.writeInt(2000);
            d.writeString(null);
            d.writeString("java.lang.Float");
            d.writeValue(0f);
            d.writeValue(null);
            b.transact(TX_READ, d, r, 0);
            r.readException();
            // The reply must be read in exactly this order; skipping any read shifts every field
            // after it.
            int status = r.readInt();
            int present = r.readInt();
            if (status != 2000 || present == 0) return null;
            // These three fields are read only to reach the value.
            r.readInt();
            r.readString();
            r.readString();
            return r.readValue(Signals.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        } finally {
            d.recycle();
            r.recycle();
        }
    }


    /**
     * Logs the descriptor of every non-null binder at indices 0 to 39, including indices past the
     * thirteen bind() uses.
     */
    void probePool(String token) {
        IBinder pool = pool(core(), token);
        if (pool == null) {
            Log.e(TAG, "probe: pool null");
            return;
        }
        Log.e(TAG, "probe: scanning idx 0..39");
        // An empty index yields a null binder and is skipped without logging.
        for (int i = 0; i < 40; i++) {
            IBinder b = query(pool, i, null);
            if (b == null) continue;
            String d;
            try {
                d = b.getInterfaceDescriptor();
            } catch (Throwable t) {
                d = "err:" + t;
            }
            Log.e(TAG, "probe idx=" + i + " desc=" + d);
        }
        Log.e(TAG, "probe: done");
    }


    /**
     * For each key, tries the thirteen pool services in index order and writes one line per key
     * found. The line has the form key|index|short name|float, for example
     * "speed|3|vehicleCommon|12.5".
     */
    void scanKeys(String token, String[] keys, File out) {
        IBinder pool = pool(core(), token);
        if (pool == null) {
            Log.e(TAG, "scan: pool null");
            return;
        }
        // Covers the same 0 to 12 range as the IDX constants.
        final int N = 13;
        IBinder[] b = new IBinder[N];
        String[] desc = new String[N];
        for (int i = 0; i < N; i++) {
            b[i] = query(pool, i, null);
            try {
                desc[i] = (b[i] == null) ? null : b[i].getInterfaceDescriptor();
            } catch (Throwable t) {
                desc[i] = null;
            }
        }
        StringBuilder sb = new StringBuilder();
        int hits = 0;
        // Keys that no service answers are left out, so hits can be lower than keys.length.
        for (String k : keys) {
            for (int i = 0; i < N; i++) {
                if (b[i] == null || desc[i] == null) continue;
                Object v = read(b[i], desc[i], k);
                if (v != null) {
                    sb.append(k).append('|').append(i).append('|')
                            .append(shortName(desc[i])).append('|').append(toFloat(v)).append('\n');
                    hits++;
                    // Stops at the first service that answers, so a key served by several services
                    // is recorded once, at its lowest index.
                    break;
                }
            }
        }
        Log.e(TAG, "scan done hits=" + hits + " total=" + keys.length);
        Writer w = null;
        try {
            w = new FileWriter(out);
            w.write(sb.toString());
        } catch (Throwable t) {
            Log.e(TAG, "scan write fail: " + t);
        } finally {
            if (w != null) try {
                w.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns the second-to-last dotted segment, so DESC_HVAC gives "hvac" and DESC_COMMON gives
     * "vehicleCommon". A name with no dot is returned unchanged.
     */
    private static String shortName(String desc) {
        if (desc == null) return "?";
        String[] p = desc.split("\\.");
        return p.length >= 2 ? p[p.length - 2] : desc;
    }

    /**
     * Any Number converts to float; anything else, including null, gives NaN.
     */
    static float toFloat(Object v) {
        return (v instanceof Number) ? ((Number) v).floatValue() : Float.NaN;
    }
}
