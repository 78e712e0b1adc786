/*
 * Robolectric tests of the rules the app's jobs rest on, each writing its files under the
 * application's cache dir. The trip test drives TripStore through gear changes with rising,
 * slightly dropping and reset TRIP1 values, then trims, backs up and reopens the same database to
 * show that an open trip survives. The points test checks that buffered points appear only after
 * flush() and come back thinned. The push and config tests feed Signals raw binder transactions
 * through the stub Vehicle and check Config's parse, save/load round trip and broken-file
 * fallback.
 */
package ov.dash;

import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ov.dash.stubs.Vehicle;

import static org.junit.Assert.*;

/** The rules the jobs rest on: TripStore's trips, Signals' pushes, Config's parsing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /**
     * Row i of the "rows" array that trips(1, 20) returns.
     */
    private static JSONObject row(TripStore t, int i) throws Exception {
        return new JSONObject(t.trips(1, 20)).getJSONArray("rows").getJSONObject(i);
    }

    @Test public void tripOpensOnDClosesOnPAndResetsOnATrip1Drop() throws Exception {
        TripStore t = new TripStore();
        assertTrue(t.open(new File(dir, "rules.db")));
        long t0 = System.currentTimeMillis() - 10 * 86_400_000L;
        t.onGear(5, t0, 0, 15000, 80000, 0);                  // first D: trip 1
        t.onGear(4, t0 + 60_000, 500, 15000, 80000, 0);       // N: time outside D does not count
        t.onGear(5, t0 + 90_000, 600, 15000, 80000, 0);       // D again, TRIP1 rising: same trip
        t.onGear(2, t0 + 150_000, 1000, 15000, 79000, 0);     // P closes it
        JSONObject r = row(t, 0);
        assertEquals(1, new JSONObject(t.trips(1, 20)).getInt("total"));
        // dur 120 is the two D spans, 0 to 60 s and 90 to 150 s; odo 1.0 comes from TRIP1 ending
        // at 1000 after starting at 0.
        assertEquals(120, r.getLong("dur"));
        assertEquals(1.0, r.getDouble("odo"), 1e-9);
        assertEquals(150.0, r.getDouble("wh"), 1e-9);
        assertEquals(79.0, r.getDouble("soc_b"), 1e-9);

        t.onGear(5, t0 + 200_000, 980, 0, 79000, 0);          // a drop of 20 is no reset
        t.onGear(2, t0 + 260_000, 2000, 0, 78000, 0);         // P again updates trip 1; no energy without aec
        // The P at TRIP1 2000 updates trip 1 instead of adding a row: the id stays 1, odo grows to
        // 2.0 and wh becomes JSON null.
        assertEquals(1, row(t, 0).getLong("id"));
        assertEquals(JSONObject.NULL, row(t, 0).get("wh"));
        assertEquals(2.0, row(t, 0).getDouble("odo"), 1e-9);

        t.onGear(5, t0 + 300_000, 100, 15000, 78000, 0);      // TRIP1 fell: trip 2
        // TRIP1 went from 2000 to 100, unlike the drop of 20 above, so a new trip with id 2 is now
        // open.
        assertEquals(2, t.openTripId());
        t.onGear(2, t0 + 360_000, 0, 15000, 77000, 0);        // TRIP1 already reset at P: left open
        assertEquals(1, new JSONObject(t.trips(1, 20)).getInt("total"));

        t.trim(7);                                             // old closed trips go, the open one stays
        File out = new File(dir, "trips.jsonl");
        assertTrue(t.backup(out));
        List<String> lines = Files.readAllLines(out.toPath());
        // Two lines are expected, the second holding trip 2, the open trip that trim(7) must keep.
        assertEquals(2, lines.size());
        assertEquals(2, new JSONObject(lines.get(1)).getLong("id"));
        t.close();

        // Reopening the same file and shifting to D with TRIP1 at 150, up from the 0 last seen,
        // continues trip 2 rather than starting trip 3.
        TripStore again = new TripStore();                     // a restart recovers trip 2
        assertTrue(again.open(new File(dir, "rules.db")));
        again.onGear(5, t0 + 400_000, 150, 15000, 77000, 0);
        assertEquals(2, again.openTripId());
        again.close();
    }

    @Test public void pointsAreBufferedThenThinnedForDayTrackAndDetail() throws Exception {
        TripStore t = new TripStore();
        t.open(new File(dir, "points.db"));
        t.setFlushSec(1000);
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 3, 8, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        long t0 = c.getTimeInMillis();
        for (int i = 0; i < 100; i++) t.addPoint(t0 + i * 1000L, 300000000 + i, 1200000000, 50000, 80000, 15000, 20000, 396000);
        assertEquals("the first point is written at once, the rest wait for the interval",
                1, new JSONObject(t.track(20260303, 20)).getInt("n"));
        t.flush();
        JSONObject tr = new JSONObject(t.track(20260303, 20));
        assertEquals(100, tr.getInt("n"));
        // track() is asked for at most 20 points and returns exactly 20, while n still counts all
        // 100 stored.
        assertEquals(20, tr.getJSONArray("points").length());
        JSONArray p = new JSONObject(t.dayDetail(20260303, 10)).getJSONArray("points");
        assertEquals(10, p.length());
        // dayDetail with 10 returns 10 points, the second at t0 + 10 s, one per ten of the 100
        // seconds; 50.0 and 396.0 are the 50000 and 396000 passed in, divided by 1000.
        assertEquals(t0 + 10_000, p.getJSONArray(1).getLong(0));
        assertEquals(50.0, p.getJSONArray(1).getDouble(1), 1e-9);
        assertEquals(396.0, p.getJSONArray(1).getDouble(6), 1e-9);
        t.close();
    }

    @Test public void pushesAreParsedOnlyWithTheListenerTokenAndAPayload() throws Exception {
        Vehicle.reset();
        File keys = new File(dir, "keys.txt");
        // keys.txt holds a comment, two keys in KEY|group form and a line without '|', which
        // loading must tolerate.
        Files.write(keys.toPath(), "# keys\nSPEED|common\nMODE|common\nbad line\n".getBytes());
        Signals s = Signals.create();
        assertTrue(s.bind("ov.dash"));
        s.loadExtra(dir);
        assertTrue(s.subscribeAll());
        IBinder l = Vehicle.listener("common");
        long n = Signals.pushCount.get();

        // A wrong interface token and a flag of 0 must both be ignored: the push counter stays at
        // n and SPEED is absent.
        push(l, "other.Token", "SPEED", 1, 55f);
        push(l, "com.zone.api.vehicle.common.listener.IDataChangeListener", "SPEED", 0, 55f);
        assertEquals(n, Signals.pushCount.get());
        assertFalse(s.collect(null, null).has("SPEED"));

        Vehicle.set("common", "SPEED", 55f);
        Vehicle.set("common", "MODE", "sport");                // not a number: left out
        assertEquals(n + 2, Signals.pushCount.get());
        JSONObject o = s.collect(null, null);
        assertEquals(55, o.getInt("SPEED"));
        assertFalse(o.has("MODE"));
    }

    /**
     * Builds a raw listener transaction, token and key and flag first and the value near the end,
     * sent as code 1 with FLAG_ONEWAY so no reply parcel is needed.
     */
    private static void push(IBinder l, String token, String key, int flag, Object v) throws Exception {
        Parcel p = Parcel.obtain();
        p.writeInterfaceToken(token);
        p.writeString(key);
        p.writeInt(flag);
        p.writeInt(0);
        p.writeString(null);
        p.writeString("java.lang.Float");
        p.writeValue(v);
        p.writeValue(null);
        l.transact(1, p, null, IBinder.FLAG_ONEWAY);
        p.recycle();
    }

    @Test public void configKeepsDefaultsForWhatIsMissingOrBroken() throws Exception {
        // Only refresh and one screen are given; gearD 5 and the screen's launcher package and
        // enabled flag come from the defaults.
        Config c = Config.parse(new JSONObject("{\"refresh\":250,\"screens\":[{\"display\":3,\"html\":\"a.html\"}]}"));
        assertEquals(250, c.refresh);
        assertEquals(5, c.gearD);
        assertEquals(1, c.screens.size());
        assertEquals(3, c.screens.get(0).display);
        assertEquals("com.zone.hmi.launcher", c.screens.get(0).launcherPkg);
        assertTrue(c.screens.get(0).enabled);

        File f = new File(dir, "config.json");
        c.save(f);
        Config back = Config.load(f);
        assertEquals(250, back.refresh);
        assertEquals("a.html", back.screens.get(0).html);

        // Truncated JSON makes load() fall back to defaults: refresh 1000 and the two default
        // screens, the second with the cluster page.
        Files.write(f.toPath(), "{\"refresh\":".getBytes());
        Config broken = Config.load(f);
        assertEquals(1000, broken.refresh);
        assertEquals(2, broken.screens.size());
        assertEquals("ui-cluster.html", broken.screens.get(1).html);
    }
}
