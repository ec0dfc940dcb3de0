/*
 * Stand-in for AndroidX Activity's back dispatcher (not served here): Back goes to the most
 * recently added enabled callback, else to the fallback (the activity's own default).
 */
package androidx.activity;

import android.app.Activity;

import java.util.ArrayDeque;

public final class OnBackPressedDispatcher {
    final ArrayDeque<OnBackPressedCallback> callbacks = new ArrayDeque<>();
    private final Runnable fallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** The owner is the activity that holds this dispatcher, so its callbacks end with it. */
    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        callback.remove();
        callback.dispatcher = this;
        callbacks.addFirst(callback);
    }

    public void onBackPressed() {
        for (OnBackPressedCallback callback : callbacks.toArray(new OnBackPressedCallback[0])) {
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallback != null) fallback.run();
    }
}
