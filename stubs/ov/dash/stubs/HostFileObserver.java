/*
 * The host's file events for android.os.FileObserver under Robolectric (not part of the app).
 * Robolectric's own shadow never reports CLOSE_WRITE; here a finished write (the JDK watch
 * service's ENTRY_MODIFY) is reported as MODIFY | CLOSE_WRITE, a new or moved-in file as CREATE
 * and a removed one as DELETE, each filtered by the observer's mask. Once stopWatching was called
 * nothing more is delivered, not even events already read.
 */
package ov.dash.stubs;

import android.os.FileObserver;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FileObserver.class)
public class HostFileObserver {
    @RealObject private FileObserver real;
    private List<File> files;
    private int mask;
    private WatchService ws;

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.files = files;
        this.mask = mask;
    }

    @Implementation
    protected void startWatching() throws Exception {
        if (ws != null) return;
        ws = FileSystems.getDefault().newWatchService();
        for (File f : files)
            f.toPath().register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE);
        final WatchService w = ws;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    WatchKey k = w.take();
                    for (WatchEvent<?> e : k.pollEvents()) {
                        int ev = e.kind() == StandardWatchEventKinds.ENTRY_MODIFY ? FileObserver.MODIFY | FileObserver.CLOSE_WRITE
                                : e.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FileObserver.CREATE
                                : e.kind() == StandardWatchEventKinds.ENTRY_DELETE ? FileObserver.DELETE : 0;
                        synchronized (this) {
                            if (ws == w && (ev & mask) != 0) real.onEvent(ev & mask, String.valueOf(e.context()));
                        }
                    }
                    k.reset();
                }
            } catch (Exception closed) {
                // stopWatching closed the service
            }
        }, "host-file-observer");
        t.setDaemon(true);
        t.start();
    }

    @Implementation
    protected synchronized void stopWatching() throws Exception {
        if (ws != null) ws.close();
        ws = null;
    }
}
