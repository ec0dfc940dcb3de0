/*
 * The custom interstitial ad, full screen over the current activity: the ad's image, or its video
 * with the QR image and caption beside it. A timer counts the ad down with the remaining time;
 * once it has run, Close shows and takes focus. The listener hears true when the user closed the
 * ad after it ran, and false when the dialog went away otherwise (the screen closing under it).
 */
package com.caldeza.fihappkolchi.ui;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.bumptech.glide.Glide;
import com.caldeza.fihappkolchi.config.ServerOneApi;
import com.caldeza.fihappkolchi.databinding.ActivityInterstitialAdActivityBinding;
import com.caldeza.fihappkolchi.model.data.CustomInterAdsItem;

import java.io.File;

/**
 * An instance holds the state of one showing: the countdown in remaining and the close flag in
 * closedByUser are written by show()'s timer and close paths and read by the dismiss listener.
 */
public class TvInterstitialDialog {
    /** How long the ad runs before it may be closed. */
    private static final int AD_SECONDS = 10;
    private final Activity activity;
    private final CustomInterAdsItem ad;
    private final File media;
    private final Listener listener;
    /**
     * Bound to the main looper, so each tick runs on the UI thread and may touch the views;
     * dismissal clears its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private ExoPlayer player;
    /**
     * Counts down from AD_SECONDS to 0; zero is the state in which Back may close the dialog, and
     * the tick that finds it zero shows Close.
     */
    private int remaining = AD_SECONDS;
    /**
     * Stays false unless Close or Back ends the ad after the countdown, so a dismissal from
     * anywhere else reports false.
     */
    private boolean closedByUser;

    public interface Listener {
        void onClosed(boolean closed);
    }

    public TvInterstitialDialog(Activity activity, CustomInterAdsItem ad, File media, Listener listener) {
        this.activity = activity;
        this.ad = ad;
        this.media = media;
        this.listener = listener;
    }

    public void show() {
        ActivityInterstitialAdActivityBinding binding = ActivityInterstitialAdActivityBinding.inflate(activity.getLayoutInflater());
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(binding.getRoot());
        // Not cancelable, so Back does not dismiss by default; the key listener below decides when
        // it may.
        dialog.setCancelable(false);
        // A downloaded media file wins over the ad's URL, and both branches load from this one
        // string.
        String source = media != null ? Uri.fromFile(media).toString() : ad.mediaUrl();
        // Only the value 0 selects video; any other value shows the image.
        boolean video = ad.getShowImageOrVideo() == 0;
        binding.AdLabel.setText("Ad");
        binding.CloseAd.setVisibility(View.GONE);
        binding.EndShade.setVisibility(View.GONE);
        binding.BlurredVideo.setVisibility(View.GONE);
        binding.ImageInterstitial.setVisibility(video ? View.GONE : View.VISIBLE);
        binding.playerView.setVisibility(video ? View.VISIBLE : View.GONE);
        // The QR card shows only with a video ad whose QR image passes validEmbed.
        binding.QRCodeCard.setVisibility(video && ServerOneApi.validEmbed(ad.getInterstitialQrImageForTv()) ? View.VISIBLE : View.GONE);
        binding.LoadingVideo.setVisibility(video ? View.VISIBLE : View.GONE);
        binding.Timer.setMax(AD_SECONDS);
        binding.Timer.setProgress(0);
        if (video) {
            binding.QrCaption.setText("Scan the code to learn more");
            Glide.with(activity).load(ad.getInterstitialQrImageForTv()).override(640, 640).fitCenter().into(binding.QRCode);
            player = new ExoPlayer.Builder(activity).build();
            binding.playerView.setPlayer(player);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    // The spinner follows buffering: it shows while the player buffers and hides
                    // in every other state.
                    binding.LoadingVideo.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                }

                @Override public void onPlayerError(PlaybackException error) {
                    // On an error the spinner is hidden so it does not stay up.
                    binding.LoadingVideo.setVisibility(View.GONE);
                }
            });
            player.setMediaItem(MediaItem.fromUri(source), 0);
            player.prepare();
            player.play();
        } else {
            Glide.with(activity).load(source).override(1280, 720).fitCenter().into(binding.ImageInterstitial);
        }
        binding.CloseAd.setOnClickListener(view -> {
            closedByUser = true;
            dialog.dismiss();
        });
        dialog.setOnKeyListener((shown, keyCode, event) -> {
            // Keys other than Back return false, so D-pad focus and OK keep their normal handling.
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            // Back closes the ad only once it has run, and then counts as the user closing it.
            if (remaining == 0 && event.getAction() == KeyEvent.ACTION_UP) {
                closedByUser = true;
                dialog.dismiss();
            }
            // Back is consumed on down and up and during the countdown, so it never reaches the
            // default dismissal.
            return true;
        });
        dialog.setOnDismissListener(dismissed -> {
            // Pending ticks are removed so none touches the views after dismissal; the player is
            // released and cleared, and the listener hears the outcome once per dismissal.
            handler.removeCallbacksAndMessages(null);
            if (player != null) player.release();
            player = null;
            listener.onClosed(closedByUser);
        });
        Runnable tick = new Runnable() {
            @Override public void run() {
                // Progress is AD_SECONDS - remaining: the first tick finds remaining 10, shows 0
                // and "Close in 10 s" and leaves 9; the tenth shows 9 and leaves 0; the eleventh,
                // about ten seconds after the first, shows 10 and reveals Close.
                binding.Timer.setProgress(AD_SECONDS - remaining);
                if (remaining > 0) {
                    binding.RemainingTime.setText("Close in " + remaining + " s");
                    remaining--;
                    // Reposts itself one second later for as long as time remains.
                    handler.postDelayed(this, 1000);
                    return;
                }
                binding.RemainingTime.setText("You can close the ad now");
                binding.EndShade.setVisibility(View.VISIBLE);
                binding.CloseAd.setVisibility(View.VISIBLE);
                // Focus moves to Close so the remote's OK button closes the ad at once.
                binding.CloseAd.requestFocus();
            }
        };
        dialog.show();
        // The first tick runs right away, after the dialog is up, so the count starts at the
        // moment the ad appears.
        tick.run();
    }
}
