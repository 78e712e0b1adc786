/*
 * Stand-in for the car's vehicle service "service.coreservicemanagerservice" (a device, not part
 * of the app): core binder -> binder pool -> thirteen domain binders that answer reads, take
 * listener registrations and push changes, on the raw transactions the app's Signals sends. Values
 * come only from what a run sets with set(). ServiceManagerShadow hands the core binder out of
 * android.os.ServiceManager.getService under Robolectric.
 */
package ov.dash.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

public final class Vehicle {
    public static final String NAME = "service.coreservicemanagerservice";
    /** keys.txt service names by pool index, and the interface each domain binder declares */
    static final String[] DOMAINS = {"ads", "airoutlet", "brake", "common", "doorlock", "hvac", "light",
            "rearmirror", "window", "seat", "bms", "hud", "steering"};
    static final String[] IFACES = {"ads.IAdsService", "airoutlet.IAirOutletService", "brake.IBrakeService",
            "vehicleCommon.IVehicleCommonService", "doorlock.IDoorLockService", "hvac.IHvacService",
            "light.ILightService", "rearmirror.IRearMirrorService", "window.IWindowService", "seat.ISeatService",
            "bms.IBmsService", "hud.IHudService", "steering.ISteeringService"};
    static final String DESC_CORE = "com.zone.api.coreservice.ICoreServiceManager";
    static final String DESC_POOL = "com.zone.api.vehicle.IBinderPool";
    static final String DESC_LISTENER = "com.zone.api.vehicle.common.listener.IDataChangeListener";

    /** when set, every listener registration is refused (the app then polls) */
    public static volatile boolean refuseSubscribe;

    private static final Domain[] domains = new Domain[DOMAINS.length];
    static {
        for (int i = 0; i < domains.length; i++) domains[i] = new Domain(i);
    }

    private static final Binder pool = new Binder() {
        { attachInterface(null, DESC_POOL); }
        @Override protected boolean onTransact(int code, Parcel d, Parcel r, int flags) {
            if (code != 1) return false;
            d.enforceInterface(DESC_POOL);
            int idx = d.readInt();
            r.writeNoException();
            r.writeStrongBinder(idx >= 0 && idx < domains.length ? domains[idx] : null);
            return true;
        }
    };

    private static final Binder core = new Binder() {
        { attachInterface(null, DESC_CORE); }
        @Override protected boolean onTransact(int code, Parcel d, Parcel r, int flags) {
            if (code != 16) return false;
            d.enforceInterface(DESC_CORE);
            r.writeNoException();
            r.writeStrongBinder(pool);
            return true;
        }
    };

    private Vehicle() {}

    /** forget all values and registrations */
    public static void reset() {
        refuseSubscribe = false;
        for (Domain d : domains) { d.values.clear(); d.regs.clear(); }
    }

    /** sets a signal on the domain that serves it and pushes it to the listeners registered for it */
    public static void set(String svc, String key, Object value) {
        Domain d = null;
        for (int i = 0; i < DOMAINS.length; i++) if (DOMAINS[i].equals(svc)) d = domains[i];
        if (d == null) throw new IllegalArgumentException("no vehicle domain " + svc);
        d.values.put(key, value);
        for (Reg g : d.regs) {
            if (!g.keys.contains(key)) continue;
            Parcel p = Parcel.obtain();
            try {
                p.writeInterfaceToken(DESC_LISTENER);
                p.writeString(key);
                p.writeInt(1);
                fields(p, value);
                p.writeValue(null);
                g.listener.transact(1, p, null, IBinder.FLAG_ONEWAY);
            } catch (Exception e) {
                d.regs.remove(g);
            } finally {
                p.recycle();
            }
        }
    }

    /** the first listener registered on a domain, or null: lets a test push a parcel of its own */
    public static IBinder listener(String svc) {
        for (int i = 0; i < DOMAINS.length; i++)
            if (DOMAINS[i].equals(svc) && !domains[i].regs.isEmpty()) return domains[i].regs.get(0).listener;
        return null;
    }

    /** the fields that follow the presence flag, both in a read reply and in a push */
    private static void fields(Parcel p, Object value) {
        p.writeInt(0);
        p.writeString(null);
        p.writeString(value.getClass().getName());
        p.writeValue(value);
    }

    private static final class Reg {
        final IBinder listener;
        final List<String> keys;
        Reg(IBinder l, List<String> k) { listener = l; keys = k; }
    }

    private static final class Domain extends Binder {
        final String desc;
        final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
        final List<Reg> regs = new CopyOnWriteArrayList<Reg>();

        Domain(int idx) {
            desc = "com.zone.api.vehicle.function." + IFACES[idx];
            attachInterface(null, desc);
        }

        @Override protected boolean onTransact(int code, Parcel d, Parcel r, int flags) {
            d.enforceInterface(desc);
            if (code == 4) {                            // read: key, 1, status, ...
                String key = d.readString();
                d.readInt();
                int status = d.readInt();
                Object v = values.get(key);
                r.writeNoException();
                r.writeInt(status);
                r.writeInt(v == null ? 0 : 1);
                if (v != null) fields(r, v);
                return true;
            }
            if (code == 1) {                            // register: listener, keys
                IBinder l = d.readStrongBinder();
                List<String> keys = d.createStringArrayList();
                if (refuseSubscribe) {
                    r.writeException(new SecurityException("subscribe refused"));
                    return true;
                }
                regs.add(new Reg(l, keys));
                r.writeNoException();
                return true;
            }
            return false;
        }
    }

    @Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
    public static class ServiceManagerShadow extends ShadowServiceManager {
        @Implementation
        protected static IBinder getService(String name) {
            return NAME.equals(name) ? core : ShadowServiceManager.getService(name);
        }
    }
}
