/*
 * Serves the latest snapshot over HTTP (NanoHTTPD) so that a browser or another device on the
 * car's network can read it; an empty object until the first snapshot. Temp files go to the
 * app's cache dir.
 */
package ov.dash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * Every request, whatever its path or method, gets the same JSON body from the Provider, fetched
 * anew per request.
 */
final class HttpFeed {
    private static final String TAG = "OVDASH";

    interface Provider { String json(); }

    private final NanoHTTPD server;

    HttpFeed(int port, final File cacheDir, Context ctx, final Provider p) {
        server = new NanoHTTPD(port) {
            @Override public Response serve(IHTTPSession s) {
                // A null from the provider is sent as "{}"; the wildcard CORS header lets a page
                // from any origin fetch the response.
                String j = p.json();
                Response r = newFixedLengthResponse(Response.Status.OK, "application/json", j == null ? "{}" : j);
                r.addHeader("Access-Control-Allow-Origin", "*");
                return r;
            }
        };
        // NanoHTTPD's temp files go into cacheDir; each manager tracks the files it made so
        // clear() can delete them and reset its list.
        server.setTempFileManagerFactory(new NanoHTTPD.TempFileManagerFactory() {
            @Override public NanoHTTPD.TempFileManager create() {
                return new NanoHTTPD.TempFileManager() {
                    private final List<NanoHTTPD.TempFile> files = new ArrayList<NanoHTTPD.TempFile>();
                    @Override public NanoHTTPD.TempFile createTempFile(String hint) throws Exception {
                        NanoHTTPD.TempFile f = new NanoHTTPD.DefaultTempFile(cacheDir);
                        files.add(f);
                        return f;
                    }
                    @Override public void clear() {
                        for (NanoHTTPD.TempFile f : files) try { f.delete(); } catch (Exception ignored) {}
                        files.clear();
                    }
                };
            }
        });
    }

    /** 端口绑定失败返回 false */
    boolean start() {
        try {
            // The second argument makes the server threads daemons; a bind failure surfaces as
            // IOException and is reported as false instead of thrown.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "http start fail: " + e);
            return false;
        }
    }

    void stop() { server.stop(); }
}
