/*
 * Registers itself for HDMI audio plug broadcasts on construction and runs the given callback when
 * the HDMI output is unplugged. close must be called to unregister it.
 */
package com.caldeza.fihappkolchi.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

public final class HdmiMonitor extends BroadcastReceiver {
    private final Context context;
    private final Runnable disconnected;

    public HdmiMonitor(Context context, Runnable disconnected) {
        this.context = context;
        this.disconnected = disconnected;
        ContextCompat.registerReceiver(context, this,
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override public void onReceive(Context receiver, Intent intent) {
        // The sticky broadcast delivered at registration only reports the current state. It is
        // ignored so the callback does not fire for a cable that was already unplugged.
        if (!isInitialStickyBroadcast() && isDisconnect(intent)) disconnected.run();
    }

    public static boolean isDisconnect(Intent intent) {
        return AudioManager.ACTION_HDMI_AUDIO_PLUG.equals(intent.getAction())
                && intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1) == 0;
    }

    public void close() { context.unregisterReceiver(this); }
}
