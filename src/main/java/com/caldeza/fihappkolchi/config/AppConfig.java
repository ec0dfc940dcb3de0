/*
 * Picks, downloads and shows custom interstitial ads based on a click count. preload picks one
 * random ad from the current configuration and downloads its media in the background through
 * Glide. ShowInterstitial counts calls, and once the configured count is reached and an ad is
 * ready, it passes that ad and its file to a TvInterstitialDialog and starts preparing the next
 * one. All state is static and shared. Glide target callbacks and the posted retries run on the
 * main thread, so the fields are read and written from that thread.
 */
package com.caldeza.fihappkolchi.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.caldeza.fihappkolchi.model.data.CustomInterAdsItem;
import com.caldeza.fihappkolchi.model.data.MaincategoriesResponse;
import com.caldeza.fihappkolchi.ui.TvActivity;
import com.caldeza.fihappkolchi.ui.TvInterstitialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppConfig {
    /**
     * Compared by reference with DataFetcher.mainCategoriesResponse, so a newly published
     * configuration object throws away all pending ad state.
     */
    private static MaincategoriesResponse configuration;
    private static CustomInterAdsItem nextAd;
    private static File nextMedia;
    /**
     * Current download target. Callbacks compare themselves with it and ignore their results once
     * it has been replaced or cleared.
     */
    private static Target<File> download;
    private static boolean adShowing;
    private static int clickCount;
    /**
     * Download failures since the last success. With 3 ads, three failures in a row stop preload
     * from picking more ads until ShowInterstitial resets the count.
     */
    private static int failures;

    public static void preload(Context context) {
        Context app = context.getApplicationContext();
        if (configuration != DataFetcher.mainCategoriesResponse) {
            // Cancels any download still running for the old configuration before the reset.
            if (download != null) Glide.with(app).clear(download);
            configuration = DataFetcher.mainCategoriesResponse;
            nextAd = null;
            nextMedia = null;
            download = null;
            failures = 0;
            clickCount = 0;
        }
        // Does nothing when ads are off, an ad is already chosen or downloading, or the failure
        // count has reached the number of ads.
        if (!enabled() || nextAd != null || failures >= ads().size()) return;
        List<CustomInterAdsItem> ads = new ArrayList<>(ads());
        // Shuffling a copy gives a random pick without reordering the configured list.
        Collections.shuffle(ads);
        for (CustomInterAdsItem ad : ads) {
            if (ad != null && ServerOneApi.validEmbed(ad.mediaUrl())) {
                nextAd = ad;
                download = new CustomTarget<File>() {
                    @Override
                    public void onResourceReady(File resource, Transition<? super File> transition) {
                        // This is a stale target from a reset or an already shown ad, and its
                        // result must not overwrite newer state.
                        if (download != this) return;
                        nextMedia = resource;
                        failures = 0;
                        // For image ads, also warms Glide's cache with a 1280x720 fit-centre
                        // decode of the file.
                        if (ad.getShowImageOrVideo() == 1)
                            Glide.with(app).load(resource).override(1280, 720).fitCenter().preload();
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable error) {
                        if (download != this) return;
                        nextAd = null;
                        nextMedia = null;
                        download = null;
                        failures++;
                        // Posting lets this callback finish first. The next preload shuffles again
                        // and may pick another ad.
                        new Handler(Looper.getMainLooper()).post(() -> preload(app));
                    }
                };
                Glide.with(app).downloadOnly().load(ad.mediaUrl()).timeout(15000).into(download);
                // For type 0 ads, the QR image is warmed as well, at 640x640.
                if (ad.getShowImageOrVideo() == 0 && ServerOneApi.validEmbed(ad.getInterstitialQrImageForTv()))
                    Glide.with(app).load(ad.getInterstitialQrImageForTv()).override(640, 640).fitCenter().preload();
                return;
            }
        }
    }

    private static boolean enabled() {
        return configuration != null
                && configuration.getPlayerConfig() != null
                && configuration.getPlayerConfig().isShowCustomInterAds();
    }

    private static List<CustomInterAdsItem> ads() {
        return configuration.getCustomInterAds() == null
                ? Collections.emptyList() : configuration.getCustomInterAds();
    }

    /**
     * Shows an interstitial ad when one is due, then runs the provided listener function
     *
     * @param activity    Activity instance of the current screen
     * @param appInterAdListener listener to execute a function after the ad is dismissed
     */
    public static void ShowInterstitial(Activity activity, AppInterListener appInterAdListener) {
        // Returns without calling the listener, so the caller gets no onAdClosed while an ad is up
        // or the screen is closing.
        if (adShowing || activity.isFinishing() || activity.isDestroyed()) return;
        // With no ad pending, clearing failures lets preload try again after an earlier run of
        // failures.
        if (nextAd == null) failures = 0;
        preload(activity);
        if (!enabled()) {
            appInterAdListener.onAdClosed();
            return;
        }
        int maxClicks = Math.max(1, configuration.getPlayerConfig().getClickCount());
        // With a click count of 3, the first two calls just run the listener. The third shows the
        // ad if one is ready. If none is ready, the count stays at 3, so the first call after the
        // download finishes shows it.
        clickCount = Math.min(clickCount + 1, maxClicks);
        if (clickCount < maxClicks || nextMedia == null) {
            appInterAdListener.onAdClosed();
            return;
        }
        clickCount = 0;
        CustomInterAdsItem shownAd = nextAd;
        // The file is passed only if the download finished and still exists. Otherwise the dialog
        // gets null.
        File media = nextMedia != null && nextMedia.isFile() ? nextMedia : null;
        Target<File> mediaLoad = download;
        nextAd = null;
        nextMedia = null;
        download = null;
        if (mediaLoad != null) Glide.with(activity.getApplicationContext()).clear(mediaLoad);
        TvInterstitialDialog dialog = new TvInterstitialDialog(activity, shownAd, media, closed -> {
            adShowing = false;
            if (activity instanceof TvActivity) ((TvActivity) activity).onInterstitialVisibilityChanged(false);
            preload(activity.getApplicationContext());
            // The listener runs only when the dialog reports closed as true and the activity is
            // still alive.
            if (closed && !activity.isFinishing() && !activity.isDestroyed())
                appInterAdListener.onAdClosed();
        });
        adShowing = true;
        if (activity instanceof TvActivity) ((TvActivity) activity).onInterstitialVisibilityChanged(true);
        dialog.show();
        // With the pending ad already taken, this starts downloading the next one while the
        // current ad is on screen.
        preload(activity.getApplicationContext());
    }

    public interface AppInterListener {
        /**
         * Override this function to set a task after the app ad is dismissed
         * or when no ad is shown.
         */
        void onAdClosed();
    }

}
