/*
 * Notification listener whose only job is access to the active media sessions. While connected it
 * follows the top session (the first of getActiveSessions) and keeps its title, artist, album and
 * playback state in static fields that Signals.collect reads; on disconnect they clear.
 */
package ov.dash;

import android.content.ComponentName;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.service.notification.NotificationListenerService;
import android.util.Log;

import java.util.List;

/**
 * What the rest of the app reads is static, so Signals can read it without a reference to the
 * service instance; only read() writes those fields.
 */
public class MediaListener extends NotificationListenerService {
    private static final String TAG = "OVDASH";

    static volatile String title, artist, album;
    /** PlaybackState 的 state，无会话时 0（3 = 播放中） */
    static volatile int playing;

    private MediaSessionManager msm;
    /**
     * The controller currently carrying cb; follow() unregisters it before switching, so callbacks
     * from an older session stop updating the fields.
     */
    private MediaController top;

    private final MediaSessionManager.OnActiveSessionsChangedListener changed =
            new MediaSessionManager.OnActiveSessionsChangedListener() {
                @Override public void onActiveSessionsChanged(List<MediaController> l) { follow(l); }
            };

    private final MediaController.Callback cb = new MediaController.Callback() {
        @Override public void onMetadataChanged(MediaMetadata m) { read(); }
        @Override public void onPlaybackStateChanged(PlaybackState s) { read(); }
    };

    @Override public void onListenerConnected() {
        try {
            // getActiveSessions and the change listener need this component to be an enabled
            // notification listener; any failure here is logged and leaves the fields as they
            // were.
            msm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            ComponentName cn = new ComponentName(this, MediaListener.class);
            msm.addOnActiveSessionsChangedListener(changed, cn);
            follow(msm.getActiveSessions(cn));
        } catch (Throwable t) { Log.e(TAG, "media listener fail: " + t); }
    }

    @Override public void onListenerDisconnected() {
        if (msm != null) msm.removeOnActiveSessionsChangedListener(changed);
        // Passing null drops the callback and clears title, artist, album and playing.
        follow(null);
    }

    /**
     * Synchronized with read() so a session switch and a metadata callback cannot interleave; the
     * first controller in the list is taken as the one to show.
     */
    private synchronized void follow(List<MediaController> l) {
        if (top != null) top.unregisterCallback(cb);
        top = (l == null || l.isEmpty()) ? null : l.get(0);
        if (top != null) top.registerCallback(cb);
        read();
    }

    private synchronized void read() {
        // With no controller, metadata or playback state, the matching fields become null and
        // playing becomes 0.
        MediaMetadata m = top == null ? null : top.getMetadata();
        PlaybackState s = top == null ? null : top.getPlaybackState();
        title = m == null ? null : m.getString(MediaMetadata.METADATA_KEY_TITLE);
        artist = m == null ? null : m.getString(MediaMetadata.METADATA_KEY_ARTIST);
        album = m == null ? null : m.getString(MediaMetadata.METADATA_KEY_ALBUM);
        playing = s == null ? 0 : s.getState();
        Log.e(TAG, "media session -> " + title + " / " + artist + " state=" + playing
                + (top == null ? "" : " pkg=" + top.getPackageName()));
    }
}
