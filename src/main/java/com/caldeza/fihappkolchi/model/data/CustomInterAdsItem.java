/*
 * Moshi-mapped interstitial ad entry. Its mediaUrl picks the video link or the image link
 * according to the ShowImageOrVideo code.
 */
package com.caldeza.fihappkolchi.model.data;

import com.squareup.moshi.Json;

public class CustomInterAdsItem {

    @Json(name = "InterstitialVideoLink")
    private String interstitialVideoLink;

    @Json(name = "InterstitialQrImageForTv")
    private String interstitialQrImageForTv;

    @Json(name = "ShowImageOrVideo")
    private Integer showImageOrVideo;

    @Json(name = "InterstitialImageLink")
    private String interstitialImageLink;

    public String getInterstitialVideoLink() { return interstitialVideoLink; }
    public String getInterstitialQrImageForTv() { return interstitialQrImageForTv; }
    /**
     * A missing ShowImageOrVideo maps to -1, so the nullable Integer is never unboxed into a
     * NullPointerException.
     */
    public int getShowImageOrVideo() { return showImageOrVideo == null ? -1 : showImageOrVideo; }
    public String getInterstitialImageLink() { return interstitialImageLink; }

    public String mediaUrl() {
        if (getShowImageOrVideo() == 0) return interstitialVideoLink; // 0: video
        if (getShowImageOrVideo() == 1) return interstitialImageLink; // 1: image
        // Any other code, including the -1 for an absent value, gives no media URL.
        return null;
    }
}
