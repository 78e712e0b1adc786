/*
 * Records driving sessions in SQLite from gear-change and sampled-point hooks, and serves them
 * back as JSON strings for listing, daily stats, tracks and detail views. open() must run first:
 * it creates or rebuilds the trip, seg and point tables and restores the newest trip into memory,
 * and every other method returns early while db is null. addPoint buffers samples and writes them
 * in one transaction per flush interval, while onGear writes a seg row on each gear change and
 * opens or closes trip rows. The write hooks, read queries, backup and trim share one monitor, so
 * flushLocked runs only while that monitor is already held.
 */
package ov.dash;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** trip 行车记录：挡位段 + 点轨迹，SQLite 存储 */
final class TripStore {
    private static final String TAG = "OVDASH";
    /**
     * Stored as the SQLite user version; any other stored version makes open() drop all three
     * tables. It is also written as the marker line of backup().
     */
    private static final int SCHEMA = 8;
    private static final int MS_PER_SEC = 1000;

    private File file;
    private SQLiteDatabase db;
    /**
     * Gear codes compared in onGear and durOf; setGear replaces both without taking the lock.
     */
    private int gearD = 5, gearP = 2;     // D/P 汽车档位数值，可配
    /**
     * Minimum gap between the point timestamp and lastFlush before addPoint writes the buffer out.
     */
    private int flushSec = 30;            // 点缓冲落盘间隔（秒），可配

    /**
     * Each entry holds the eight point columns in INSERT order, so flushLocked binds the array as
     * it is.
     */
    private final List<Object[]> buf = new ArrayList<Object[]>();   // 待落盘点
    /**
     * Wall-clock time of the last flush attempt; it starts at 0, so the first addPoint meets the
     * interval check.
     */
    private long lastFlush;

    // 当前行车
    /**
     * Row id of the current trip, kept after it closes; 0 means none.
     */
    private long openId;
    private long openTs;
    private int socStart;
    /**
     * Last TRIP1 reading seen in D or at a close; a drop of more than 50 below it is read as a
     * counter reset.
     */
    private int lastTrip1;
    private boolean hasLastTrip1;
    /**
     * Starts at -1, so the first onGear call always writes a seg row.
     */
    private int lastGear = -1;            // 上次 onGear 的档位（记 seg 去重）

    /**
     * Returns true at once if already open; on any failure it logs, leaves db null and returns
     * false, which keeps every later call a no-op.
     */
    synchronized boolean open(File f) {
        if (db != null) return true;
        file = f;
        try {
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(f, null);
            int v = db.getVersion();
            // A version mismatch, including 0 on a fresh file, drops the tables, so stored data
            // does not survive a change of SCHEMA.
            if (v != SCHEMA) {
                // schema 不一致：丢弃旧表重建
                Log.e(TAG, "trip db schema " + v + " -> " + SCHEMA + "，清空重建");
                db.execSQL("DROP TABLE IF EXISTS trip");
                db.execSQL("DROP TABLE IF EXISTS seg");
                db.execSQL("DROP TABLE IF EXISTS point");
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS trip (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "day INTEGER NOT NULL," +
                    "start_ts INTEGER NOT NULL," +
                    "end_ts INTEGER DEFAULT 0," +
                    "trip1 INTEGER DEFAULT 0," +
                    "aec INTEGER DEFAULT 0," +
                    "wh INTEGER," +
                    "soc_a INTEGER DEFAULT 0," +
                    "soc_b INTEGER DEFAULT 0," +
                    "dur_s INTEGER DEFAULT 0)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_trip_day ON trip(day)");
            db.execSQL("CREATE TABLE IF NOT EXISTS seg (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "ts INTEGER NOT NULL," +
                    "gear INTEGER," +
                    "trip1 INTEGER," +
                    "aec INTEGER," +
                    "soc INTEGER," +
                    "odo INTEGER)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_seg_ts ON seg(ts)");
            db.execSQL("CREATE TABLE IF NOT EXISTS point (" +
                    "ts INTEGER PRIMARY KEY," +      // 采集时刻(ms)
                    "lat INTEGER, lon INTEGER," +
                    "spd INTEGER," +
                    "soc INTEGER," +
                    "aec INTEGER," +
                    "cur INTEGER," +
                    "volt INTEGER)");
            // The version is set only after all CREATE statements have succeeded.
            db.setVersion(SCHEMA);
            // recover() must run after the tables exist so that onGear compares against the last
            // stored trip and not the zeroed fields.
            recover();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "trip db open fail: " + t);
            db = null;
            return false;
        }
    }

    void setGear(int d, int p) { gearD = d; gearP = p; }
    /**
     * Zero or negative values are ignored, and the previous interval stays in effect.
     */
    void setFlushSec(int s) { if (s > 0) flushSec = s; }

    /** 新采集点入缓冲（密集 seg 由 onGear 单写），到间隔整批落盘 */
    synchronized void addPoint(long ts, int latE7, int lonE7, int spdMilli,
                               int socMilli, int aecMilli, int curMilli, int voltMilli) {
        if (db == null) return;
        buf.add(new Object[]{Long.valueOf(ts), Integer.valueOf(latE7), Integer.valueOf(lonE7),
                Integer.valueOf(spdMilli), Integer.valueOf(socMilli), Integer.valueOf(aecMilli),
                Integer.valueOf(curMilli), Integer.valueOf(voltMilli)});
        // With flushSec 30, a point whose ts is 30000 ms or more past lastFlush triggers the
        // write. The multiplication is done in long.
        if (ts - lastFlush >= flushSec * (long) MS_PER_SEC) flushLocked();
    }

    /** 落盘缓冲（调用方持锁） */
    private void flushLocked() {
        // lastFlush is reset even when nothing is written, so an empty flush still restarts the
        // interval.
        lastFlush = System.currentTimeMillis();
        if (db == null || buf.isEmpty()) {
            buf.clear();
            return;
        }
        try {
            db.beginTransaction();
            for (int i = 0; i < buf.size(); i++) {
                // ts is the primary key, so a second point with the same millisecond replaces the
                // earlier row instead of failing the batch.
                db.execSQL("INSERT OR REPLACE INTO point(ts,lat,lon,spd,soc,aec,cur,volt) "
                        + "VALUES(?,?,?,?,?,?,?,?)", buf.get(i));
            }
            db.setTransactionSuccessful();
            Log.e(TAG, "trip db flush " + buf.size() + " pts");
        } catch (Throwable t) {
            Log.e(TAG, "trip db flush fail: " + t);
        } finally {
            try {
                // If setTransactionSuccessful was not reached, endTransaction rolls back every
                // insert of this batch.
                db.endTransaction();
            } catch (Throwable ignored) {
            }
        }
        // The buffer is emptied whether the transaction committed or rolled back.
        buf.clear();
    }

    /** 挡位变化钩子：记 seg（去重，不记行车）；D 起行车，D→P 收行车 */
    synchronized void onGear(int gear, long ts, int trip1Milli, int aecMilli, int socMilli, int odoMilli) {
        if (db == null) return;
        boolean isD = gear == gearD;
        try {
            // 密集轨迹 seg：仅档位真正变化时写一行
            if (gear != lastGear) {
                db.execSQL("INSERT INTO seg(ts,gear,trip1,aec,soc,odo) VALUES(?,?,?,?,?,?)",
                        new Object[]{Long.valueOf(ts), Integer.valueOf(gear), Integer.valueOf(trip1Milli),
                                Integer.valueOf(aecMilli), Integer.valueOf(socMilli), Integer.valueOf(odoMilli)});
                lastGear = gear;
                Log.e(TAG, "seg gear=" + gear + " trip1=" + trip1Milli
                        + " aec=" + aecMilli + " soc=" + socMilli + " odo=" + odoMilli);
            }
            if (isD) {                                                  // 进 D：TRIP1 清零后起行车
                // A new trip starts on the first D ever seen, or when TRIP1 fell by more than 50:
                // lastTrip1 12000 and trip1Milli 300 opens a trip, while 11980 continues the
                // current one.
                if (!hasLastTrip1 || trip1Milli < lastTrip1 - 50) {
                    db.execSQL("INSERT INTO trip(day,start_ts,trip1,soc_a) VALUES(?,?,?,?)",
                            new Object[]{Integer.valueOf(dayOf(ts)), Long.valueOf(ts),
                                    Integer.valueOf(trip1Milli), Integer.valueOf(socMilli)});
                    // last_insert_rowid reads the id of the INSERT just above on this connection.
                    openId = lastId();
                    openTs = ts;
                    socStart = socMilli;
                    Log.e(TAG, "trip start id=" + openId + " trip1=" + trip1Milli);
                }
                // Updated on every D call, so a steady rise in TRIP1 while driving never looks
                // like a reset.
                lastTrip1 = trip1Milli;
                hasLastTrip1 = true;
            } else if (gear == gearP) {                                 // 进 P：收行车
                // Reset test at P: if TRIP1 already dropped, the open trip is left unclosed
                // instead of being overwritten with the smaller reading.
                boolean skip = trip1Milli < lastTrip1 - 50;             // TRIP1 已清零
                // openId is not cleared here, so a later P without a new D updates the same trip
                // row again.
                if (openId != 0 && !skip) {
                    closeTrip(ts, trip1Milli, aecMilli, socMilli);
                    lastTrip1 = trip1Milli;
                } else if (skip) {
                    Log.e(TAG, "trip skip close: TRIP1 已清零 (" + trip1Milli + " < " + lastTrip1 + ")");
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "trip onGear fail: " + t);
        }
    }

    private void closeTrip(long ts, int trip1Milli, int aecMilli, int socMilli) {
        // wh is trip1Milli times aecMilli divided by 100, in long arithmetic: 10000 and 150000
        // give 15000000, which rowJson reports as 15000.0. A zero or negative input stores NULL
        // instead.
        Long wh = (aecMilli > 0 && trip1Milli > 0) ? (trip1Milli * (long) aecMilli) / 100 : null;
        // Runs before the UPDATE and reads seg rows from openTs through ts, so the seg written by
        // this same P call is included.
        long dur = durOf(openTs, ts);
        db.execSQL("UPDATE trip SET end_ts=?, trip1=?, aec=?, wh=?, soc_b=?, dur_s=? WHERE id=?",
                new Object[]{Long.valueOf(ts), Integer.valueOf(trip1Milli), Integer.valueOf(aecMilli),
                        wh, Integer.valueOf(socMilli), Long.valueOf(dur), Long.valueOf(openId)});
        Log.e(TAG, "trip end id=" + openId + " trip1=" + trip1Milli + " aec=" + aecMilli
                + " wh=" + (wh == null ? "null" : wh.toString()) + " dur=" + dur + "s");
    }

    /** 时间戳的日序号 YYYYMMDD（本地时区） */
    static int dayOf(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        // Builds YYYYMMDD as an int in the default time zone, so trip.day follows the device's
        // local calendar.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /** 日序号 → [当天 00:00:00.000, 当天 23:59:59.999]（毫秒，本地时区） */
    private static long[] dayRange(int day) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time and milliseconds, so start lands exactly on local
        // midnight.
        c.clear();
        // day / 10000 gives the year, day / 100 % 100 the month (minus 1 for Calendar's zero base)
        // and day % 100 the day of month.
        c.set(day / 10000, day / 100 % 100 - 1, day % 100, 0, 0, 0);
        long start = c.getTimeInMillis();
        // Adding one calendar day and subtracting 1 ms gives the day's end, and follows month ends
        // and days shortened or lengthened by a clock shift.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new long[]{start, c.getTimeInMillis() - 1};
    }

    /** 进 D 累计秒：seg 中 gear==D 段时长相加 */
    private long durOf(long from, long to) {
        // Sums the time spent in gear D between from and to from the seg rows, then returns whole
        // seconds.
        long dWall = 0;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT ts,gear FROM seg WHERE ts>=? AND ts<=? ORDER BY ts",
                    new String[]{String.valueOf(from), String.valueOf(to)});
            long prevTs = -1;
            int prevGear = -1;
            while (c.moveToNext()) {
                long ts = c.getLong(0);
                int gear = c.getInt(1);
                // Each interval is credited to the gear of the row that began it: segs D at 0, N
                // at 60000 and D at 90000, with to 150000, give 60000 plus 60000 ms.
                if (prevTs >= 0 && prevGear == gearD && ts > prevTs) dWall += ts - prevTs;
                prevTs = ts;
                prevGear = gear;
            }
            // If the last seg is still D, the interval up to to also counts; in the example above
            // this adds the final 60000 ms, for 120 s.
            if (prevTs >= 0 && prevGear == gearD && to > prevTs) dWall += to - prevTs;
        } catch (Throwable t) {
            Log.e(TAG, "trip dur fail: " + t);
        } finally {
            if (c != null) c.close();
        }
        // Integer division drops the sub-second remainder; on a query failure the partial sum so
        // far is returned.
        return dWall / MS_PER_SEC;
    }

    private long lastId() {
        Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
        long id = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return id;
    }

    /**
     * Loads the highest-id trip, closed or not, as the current trip, so a restart does not open a
     * duplicate trip while TRIP1 keeps rising.
     */
    private void recover() {
        try {
            Cursor c = db.rawQuery("SELECT id,start_ts,soc_a,trip1 FROM trip ORDER BY id DESC LIMIT 1", null);
            if (c.moveToFirst()) {
                openId = c.getLong(0);
                openTs = c.getLong(1);
                socStart = c.getInt(2);
                lastTrip1 = c.getInt(3);
                hasLastTrip1 = true;
                Log.e(TAG, "trip recover id=" + openId + " trip1=" + lastTrip1);
            }
            c.close();
        } catch (Throwable t) {
            Log.e(TAG, "trip recover fail: " + t);
        }
    }

    /** 关闭：flush + 断连 */
    synchronized void close() {
        // Pending points are written before the connection is closed; with db already null,
        // flushLocked only clears the buffer.
        flushLocked();
        if (db != null) {
            try {
                db.close();
            } catch (Throwable ignored) {
            }
            db = null;
        }
    }

    synchronized void flush() {
        flushLocked();
    }

    synchronized boolean isOpen() {
        return db != null;
    }

    File file() {
        return file;
    }

    /** 当前行车尚未收尾（end_ts 仍为 0）；P 档收车后 openId 保留，故查库判断 */
    synchronized boolean tripOpen() {
        if (db == null || openId == 0) return false;
        Cursor c = db.rawQuery("SELECT end_ts FROM trip WHERE id=?", new String[]{String.valueOf(openId)});
        boolean open = c.moveToFirst() && c.getLong(0) == 0;
        c.close();
        return open;
    }

    synchronized long openTripId() {
        return openId;
    }

    /** VACUUM INTO 导出一致快照（路径中单引号转义） */
    synchronized boolean snapshot(File dest) {
        // Returns true only if SQLite produced a non-empty file at dest.
        if (db == null || !db.isOpen()) return false;
        try {
            // VACUUM INTO needs a target that does not exist or is empty, so any old file is
            // deleted first and the call gives up if that fails.
            if (dest.exists() && !dest.delete()) return false;
            // The path is placed inside an SQL string literal, so single quotes are doubled to
            // keep it one literal.
            db.execSQL("VACUUM INTO '" + dest.getAbsolutePath().replace("'", "''") + "'");
            return dest.length() > 0;
        } catch (Throwable t) {
            Log.e(TAG, "trip snapshot fail: " + t);
            return false;
        }
    }

    // ---- 读 API ----

    private JSONObject rowJson(Cursor c) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", c.getLong(0));
        o.put("start", c.getLong(1));
        o.put("end", c.getLong(2));
        // Expects columns in the order id, start_ts, end_ts, trip1, aec, wh, soc_a, soc_b, dur_s.
        // Milli-unit values are divided by 1000, and trip1 is output as odo.
        o.put("odo", c.isNull(3) ? 0 : c.getInt(3) / 1000.0);
        o.put("aec", c.isNull(4) ? 0 : c.getInt(4) / 1000.0);
        // A NULL wh becomes JSON null rather than 0, so consumers can tell energy that was never
        // computed from zero energy.
        o.put("wh", c.isNull(5) ? JSONObject.NULL : c.getLong(5) / 1000.0);
        o.put("soc_a", c.isNull(6) ? 0 : c.getInt(6) / 1000.0);
        o.put("soc_b", c.isNull(7) ? 0 : c.getInt(7) / 1000.0);
        o.put("dur", c.isNull(8) ? 0 : c.getLong(8));
        return o;
    }

    /**
     * Builds [ts, spd, cur, aec, lat, lon, volt] from column 1 onward: spd, cur, aec and volt are
     * divided by 1000, while lat and lon stay raw integers.
     */
    private JSONArray pointJson(Cursor c, long ts) throws Exception {
        JSONArray p = new JSONArray();
        p.put(ts);
        p.put(c.isNull(1) ? 0.0 : c.getInt(1) / 1000.0);
        p.put(c.isNull(2) ? 0.0 : c.getInt(2) / 1000.0);
        p.put(c.isNull(3) ? 0.0 : c.getInt(3) / 1000.0);
        p.put(c.isNull(4) ? 0 : c.getLong(4));
        p.put(c.isNull(5) ? 0 : c.getLong(5));
        p.put(c.isNull(6) ? 0.0 : c.getInt(6) / 1000.0);
        return p;
    }

    /** 日统计：每日行车次数 + 总里程/总Wh/总行车秒（仅 end>0 已收） */
    synchronized String stats(int days) {
        JSONObject out = new JSONObject();
        if (db == null) return out.toString();
        try {
            // Counts outside 1 to 365 fall back to 30. LIMIT applies to day groups, not to trips.
            int n = (days < 1 || days > 365) ? 30 : days;
            JSONArray rows = new JSONArray();
            // Only closed trips (end_ts above 0) are summed; an open trip is left out until it is
            // closed.
            Cursor c = db.rawQuery("SELECT day,COUNT(*),SUM(trip1),SUM(wh),SUM(dur_s) FROM trip "
                    + "WHERE end_ts>0 GROUP BY day ORDER BY day DESC LIMIT ?",
                    new String[]{String.valueOf(n)});
            while (c.moveToNext()) {
                JSONObject d = new JSONObject();
                d.put("day", c.getInt(0));
                d.put("n", c.getInt(1));
                d.put("odo", c.isNull(2) ? 0 : c.getLong(2) / 1000.0);
                d.put("wh", c.isNull(3) ? JSONObject.NULL : c.getLong(3) / 1000.0);
                d.put("dur", c.isNull(4) ? 0 : c.getLong(4));
                rows.put(d);
            }
            c.close();
            out.put("rows", rows);
        } catch (Throwable t) {
            Log.e(TAG, "trip stats fail: " + t);
        }
        return out.toString();
    }

    /** 某日轨迹抽稀：返回 [[lat,lon],...]（约 n 点，等步长） */
    synchronized String track(int day, int n) {
        JSONObject out = new JSONObject();
        if (db == null) return out.toString();
        // Requests below 20 are raised to 20.
        if (n < 20) n = 20;
        try {
            long[] range = dayRange(day);
            Cursor cc = db.rawQuery("SELECT COUNT(*) FROM point WHERE ts>=? AND ts<=? AND lat<>0",
                    new String[]{String.valueOf(range[0]), String.valueOf(range[1])});
            int total = cc.moveToFirst() ? cc.getInt(0) : 0;
            cc.close();
            if (total == 0) return out.toString();
            // step is total / n rounded down, at least 1: 1000 points with n 100 gives step 10 and
            // 100 points, while 50 points with n 20 gives step 2 and 25 points.
            int step = Math.max(1, total / n);
            JSONArray pts = new JSONArray();
            Cursor c = db.rawQuery("SELECT lat,lon FROM point WHERE ts>=? AND ts<=? AND lat<>0 ORDER BY ts",
                    new String[]{String.valueOf(range[0]), String.valueOf(range[1])});
            int i = 0;
            while (c.moveToNext()) {
                // Rows with lat 0 were excluded by both queries, so the index counts the same rows
                // that total counted.
                if (i++ % step == 0) {
                    JSONArray p = new JSONArray();
                    // Coordinates are returned as the raw stored integers, unscaled.
                    p.put(c.getLong(0));
                    p.put(c.getLong(1));
                    pts.put(p);
                }
            }
            c.close();
            out.put("day", day);
            out.put("n", total);
            out.put("points", pts);
        } catch (Throwable t) {
            Log.e(TAG, "trip track fail: " + t);
        }
        return out.toString();
    }

    /** 某日全天汇总 + 当天行车记录时间序列 */
    synchronized String dayDetail(int day, int sec) {
        JSONObject out = new JSONObject();
        if (db == null) return out.toString();
        // A sec below 1 becomes 1, which also keeps the SQL modulo from being zero.
        if (sec < 1) sec = 1;
        try {
            long[] range = dayRange(day);
            long from = range[0];
            long to = range[1];

            // 全天总计（end>0 已收）
            Cursor cs = db.rawQuery("SELECT COUNT(*),SUM(trip1),SUM(wh),SUM(dur_s) FROM trip"
                    + " WHERE day=? AND end_ts>0", new String[]{String.valueOf(day)});
            if (cs.moveToFirst()) {
                out.put("day", day);
                out.put("n", cs.getInt(0));
                out.put("odo", cs.isNull(1) ? 0 : cs.getLong(1) / 1000.0);
                out.put("wh", cs.isNull(2) ? JSONObject.NULL : cs.getLong(2) / 1000.0);
                out.put("dur", cs.isNull(3) ? 0 : cs.getLong(3));
            }
            cs.close();

            // 时间序列 [ts, spd, cur, aec, lat, lon, volt]，按 (ts/1000)%sec 抽稀（约每 sec 秒一点）
            JSONArray pts = new JSONArray();
            // Keeps points whose whole-second timestamp is a multiple of sec: with sec 5 only
            // seconds 0, 5, 10 and so on pass, every point in such a second is kept, and seconds
            // with no sample leave gaps.
            Cursor c = db.rawQuery("SELECT ts,spd,cur,aec,lat,lon,volt FROM point WHERE ts>=? AND ts<=? "
                    + "AND (ts/1000)%?=0 ORDER BY ts", new String[]{String.valueOf(from), String.valueOf(to), String.valueOf(sec)});
            while (c.moveToNext()) pts.put(pointJson(c, c.getLong(0)));
            c.close();
            out.put("points", pts);
        } catch (Throwable t) {
            Log.e(TAG, "trip day detail fail: " + t);
        }
        return out.toString();
    }

    /** 单次行车详情 + 该行车时段的时间序列 */
    synchronized String detail(long id, int sec) {
        JSONObject out = new JSONObject();
        if (db == null) return out.toString();
        if (sec < 1) sec = 1;
        try {
            Cursor ct = db.rawQuery("SELECT id,start_ts,end_ts,trip1,aec,wh,soc_a,soc_b,dur_s FROM trip WHERE id=?",
                    new String[]{String.valueOf(id)});
            if (!ct.moveToFirst()) {
                ct.close();
                return out.toString();
            }
            JSONObject trip = rowJson(ct);
            // The point range is start_ts to end_ts; an unclosed trip has end_ts 0, which gives an
            // empty points array.
            long from = ct.getLong(1);
            long to = ct.getLong(2);
            ct.close();
            out.put("trip", trip);
            JSONArray pts = new JSONArray();
            Cursor c = db.rawQuery("SELECT ts,spd,cur,aec,lat,lon,volt FROM point WHERE ts>=? AND ts<=? "
                    + "AND (ts/1000)%?=0 ORDER BY ts", new String[]{String.valueOf(from), String.valueOf(to), String.valueOf(sec)});
            while (c.moveToNext()) pts.put(pointJson(c, c.getLong(0)));
            c.close();
            out.put("points", pts);
        } catch (Throwable t) {
            Log.e(TAG, "trip detail fail: " + t);
        }
        return out.toString();
    }

    /** 分页列表（仅 end>0），start_ts 降序 */
    synchronized String trips(int page, int size) {
        JSONObject out = new JSONObject();
        if (db == null) return out.toString();
        if (page < 1) page = 1;
        // size outside 1 to 200 becomes 20; page 3 with size 20 reads from offset 40.
        if (size < 1 || size > 200) size = 20;
        try {
            // total counts only closed trips, matching the filter of the page query.
            Cursor cc = db.rawQuery("SELECT COUNT(*) FROM trip WHERE end_ts>0", null);
            int total = cc.moveToFirst() ? cc.getInt(0) : 0;
            cc.close();
            out.put("total", total);
            out.put("page", page);
            out.put("size", size);
            JSONArray rows = new JSONArray();
            Cursor c = db.rawQuery("SELECT id,start_ts,end_ts,trip1,aec,wh,soc_a,soc_b,dur_s FROM trip"
                    + " WHERE end_ts>0 ORDER BY start_ts DESC LIMIT ? OFFSET ?",
                    new String[]{String.valueOf(size), String.valueOf((page - 1) * size)});
            while (c.moveToNext()) rows.put(rowJson(c));
            c.close();
            out.put("rows", rows);
        } catch (Throwable t) {
            Log.e(TAG, "trip list fail: " + t);
        }
        return out.toString();
    }

    /** 导出备份 JSONL（首行 schema marker） */
    synchronized boolean backup(File dest) {
        if (db == null) return false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest);
            OutputStreamWriter w = new OutputStreamWriter(fos, "UTF-8");
            // The first line is a standalone JSON object carrying SCHEMA and the export time; each
            // later line is one trip.
            w.write("{\"schema\":" + SCHEMA + ",\"at\":" + System.currentTimeMillis() + "}\n");
            // Unlike the read API, every trip is exported, including one still open with end 0.
            Cursor c = db.rawQuery("SELECT id,day,start_ts,end_ts,trip1,aec,wh,soc_a,soc_b,dur_s FROM trip "
                    + "ORDER BY id", null);
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("id", c.getLong(0));
                o.put("day", c.getInt(1));
                o.put("start", c.getLong(2));
                o.put("end", c.getLong(3));
                o.put("trip1", c.isNull(4) ? 0 : c.getInt(4) / 1000.0);
                o.put("aec", c.isNull(5) ? 0 : c.getInt(5) / 1000.0);
                o.put("wh", c.isNull(6) ? JSONObject.NULL : c.getLong(6) / 1000.0);
                o.put("soc_a", c.isNull(7) ? 0 : c.getInt(7) / 1000.0);
                o.put("soc_b", c.isNull(8) ? 0 : c.getInt(8) / 1000.0);
                o.put("dur", c.isNull(9) ? 0 : c.getLong(9));
                w.write(o.toString());
                w.write("\n");
            }
            c.close();
            w.flush();
            // Closing the writer also closes fos; on an exception only fos is closed directly.
            w.close();
            Log.e(TAG, "trip backup -> " + dest);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "trip backup fail: " + t);
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }
            return false;
        }
    }

    /** trim：删除 retainDays 天前的点、段和已收行车 */
    synchronized void trim(int retainDays) {
        if (db == null || retainDays <= 0) return;
        // The day count is widened to long before multiplying, so large retainDays values do not
        // wrap around in int.
        long cut = System.currentTimeMillis() - (long) retainDays * 24 * 3600 * MS_PER_SEC;
        try {
            db.execSQL("DELETE FROM point WHERE ts<?", new Object[]{Long.valueOf(cut)});
            db.execSQL("DELETE FROM seg WHERE ts<?", new Object[]{Long.valueOf(cut)});
            // Trips still open (end_ts 0) are kept however old, while their old points and segs
            // are still deleted.
            db.execSQL("DELETE FROM trip WHERE start_ts<? AND end_ts>0", new Object[]{Long.valueOf(cut)});
        } catch (Throwable t) {
            Log.e(TAG, "trip trim fail: " + t);
        }
    }

}
