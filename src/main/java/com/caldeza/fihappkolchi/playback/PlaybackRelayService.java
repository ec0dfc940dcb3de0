/*
 * Foreground service that keeps the process alive while an external player streams through
 * PlaybackRelay.current. Each start posts a notification with stop and open actions and records
 * the relay being served. A once-a-minute check stops the service when that relay is gone or has
 * had no request for 30 minutes. On destroy the service clears the shared current relay only if it
 * is still the served one, then closes the served relay.
 */
package com.caldeza.fihappkolchi.playback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.ui.HomeActivity;

public final class PlaybackRelayService extends Service {
    private static final long IDLE_MS = 30 * 60 * 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlaybackRelay serving;
    private final Runnable idle = new Runnable() { public void run() {
        PlaybackRelay active = PlaybackRelay.current;
        // lastRequest is compared with elapsedRealtime, so it must be recorded with the same
        // clock. Otherwise the check keeps rescheduling itself every minute.
        if (active == null || SystemClock.elapsedRealtime() - active.lastRequest > IDLE_MS) stopSelf();
        else handler.postDelayed(this, 60 * 1000L);
    }};

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("external_playback",
                        "External playback", NotificationManager.IMPORTANCE_LOW));
        // The stop action re-enters onStartCommand with the action "stop", which ends the service
        // through stopSelf(startId).
        PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, PlaybackRelayService.class)
                .setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // startForeground runs before any stop decision, so every start meets the foreground
        // requirement even when the service is about to end.
        startForeground(31, new NotificationCompat.Builder(this, "external_playback")
                .setSmallIcon(R.drawable.ic_player)
                .setContentTitle("Playing in your external player")
                .setContentText("Keeping this stream connected")
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(R.drawable.ic_close, "Stop playback", stop)
                .build());
        serving = PlaybackRelay.current;
        if (serving == null || (intent != null && "stop".equals(intent.getAction()))) stopSelf(startId);
        else {
            // Removing the pending check first keeps only one idle check queued when the service
            // is started repeatedly.
            handler.removeCallbacks(idle);
            handler.postDelayed(idle, 60 * 1000L);
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (PlaybackRelay.current == serving) PlaybackRelay.current = null;
        if (serving != null) serving.close();
        stopForeground(true);
        super.onDestroy();
    }
}
