/*
 * Stand-in for the car's media center service (com.zone.service.mediacenter), a device part and
 * not the app: answers transaction 21 with what a run set as now playing, in the layout the app's
 * MediaCenterReader parses (flag, kind, title, artist, album, duration). One instance lives for
 * the process; install() makes the host's bindService hand it out.
 */
package ov.dash.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import static org.robolectric.Shadows.shadowOf;

public final class MediaCenter extends Binder {
    static final String PKG = "com.zone.service.mediacenter";
    static final String CLS = "com.zone.service.mediacenter.MediaCenterService";
    static final String DESC = "com.zone.api.mediacenter.IMediaService";

    public static final MediaCenter INSTANCE = new MediaCenter();

    private volatile String kind = "", title, artist, album;
    private volatile long durationMs;

    private MediaCenter() { attachInterface(null, DESC); }

    public static MediaCenter install(Application app) {
        INSTANCE.play("", null, null, null, 0);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(DESC).setClassName(PKG, CLS), new ComponentName(PKG, CLS), INSTANCE);
        return INSTANCE;
    }

    /** now playing; a null title means nothing is playing */
    public void play(String kind, String title, String artist, String album, long durationMs) {
        this.kind = kind; this.title = title; this.artist = artist; this.album = album;
        this.durationMs = durationMs;
    }

    @Override protected boolean onTransact(int code, Parcel d, Parcel r, int flags) {
        if (code != 21) return false;
        d.enforceInterface(DESC);
        r.writeNoException();
        r.writeInt(title == null ? 0 : 1);
        r.writeString(kind);
        if (title != null) {
            r.writeString(title);
            r.writeString(artist);
            r.writeString(album);
            r.writeString(String.valueOf(durationMs));
        }
        return true;
    }
}
