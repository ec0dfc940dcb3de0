/*
 * Disconnects an HTTP connection so a request can be aborted from another thread. A call made on
 * the Android main thread is handed to a small pool, so the main thread never runs disconnect
 * itself. Both pool threads exit after 15 idle seconds, and the queue is unbounded.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class HttpConnectionCleanup {
    private static final ThreadPoolExecutor WORKERS =
            new ThreadPoolExecutor(
                    2,
                    2,
                    15L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>());

    static {
        WORKERS.allowCoreThreadTimeOut(true);
    }

    private HttpConnectionCleanup() {}

    static void cancel(HttpURLConnection connection) {
        if (connection == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On a worker thread the looper check fails, so this call falls through to disconnect.
            WORKERS.execute(() -> cancel(connection));
            return;
        }
        try {
            // A RuntimeException from disconnect is only logged, so cancel does not pass it on to
            // its caller.
            connection.disconnect();
        } catch (RuntimeException e) {
            Log.w("HttpConnectionCleanup", "Connection cleanup failed", e);
        }
    }
}
