/*
 * Helpers for tests that talk to the network: start() makes sure WebServer runs, and await()
 * blocks until a condition holds, running main-looper work in between so callbacks posted there
 * can fire.
 */
package com.caldeza.fihappkolchi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.WebServer;

/** Test helper: the web stand-in, and waiting on the main looper for network callbacks. */
public final class Web {
    public static void start() throws Exception {
        WebServer.ensureStarted();
    }

    public static void await(BooleanSupplier done) {
        // Polls for up to 20 seconds; each pass idles the main looper to run posted callbacks,
        // then sleeps 10 ms.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so it fails only if it still does not
        // hold at the deadline.
        assertTrue("timed out", done.getAsBoolean());
    }
}
