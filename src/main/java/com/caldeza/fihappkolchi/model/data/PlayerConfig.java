/*
 * Remote configuration read through Moshi. It turns home screen sections and custom ads on or off,
 * names the player to use and carries update prompt data. Primitive booleans and ints default to
 * false and 0 when a key is missing, while the string fields stay null.
 */
package com.caldeza.fihappkolchi.model.data;

import com.squareup.moshi.Json;

public class PlayerConfig {

    @Json(name = "PlayerName")
    private String playerName;

    /**
     * The JSON key is spelled "PlayericonUrl" with a lowercase i, and the annotation must match it
     * exactly for this field to be filled.
     */
    @Json(name = "PlayericonUrl")
    private String playerIconUrl;

    @Json(name = "PlayInExternalPlayer")
    private boolean playInExternalPlayer;

    @Json(name = "PlayerPackage")
    private String playerPackage;

    @Json(name = "ShowLiveMatches")
    private boolean showLiveMatches;

    @Json(name = "ShowTvChannels")
    private boolean showTvChannels;

    @Json(name = "ShowFixtures")
    private boolean showFixtures;

    @Json(name = "ShowTables")
    private boolean showTables;

    @Json(name = "ShowCustomBannerAds")
    private boolean showCustomBannerAds;

    @Json(name = "ShowCustomInterAds")
    private boolean showCustomInterAds;

    @Json(name = "ClickCount")
    private int clickCount;

    @Json(name = "ShowUpdate")
    private boolean showUpdate;

    @Json(name = "UpdatePackage")
    private String updatePackage;

    /**
     * UpdateVersion is an int, so a missing key reads as 0, and a non-integer JSON value makes
     * Moshi fail to deserialize the whole response.
     */
    @Json(name = "UpdateVersion")
    private int updateVersion;

    public int getUpdateVersion() { return updateVersion; }

    public String getUpdatePackage() {
        return updatePackage;
    }

    public boolean isShowUpdate() { return showUpdate; }

    public int getClickCount() {
        return clickCount;
    }

    public boolean isShowCustomInterAds() { return showCustomInterAds; }
    public boolean isShowCustomBannerAds() { return showCustomBannerAds; }

    public boolean isPlayInExternalPlayer() {
        return playInExternalPlayer;
    }

    public String getPlayerPackage() {
        return playerPackage;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getPlayerIconUrl() {
        return playerIconUrl;
    }

    public boolean isShowLiveMatches() {
        return showLiveMatches;
    }

    public boolean isShowTvChannels() {
        return showTvChannels;
    }

    public boolean isShowFixtures() {
        return showFixtures;
    }

    public boolean isShowTables() {
        return showTables;
    }

}
