/*
 * Root Moshi response that bundles banner URLs, the PlayerConfig flags, fixtures, league tables
 * and interstitial ads into one object.
 */
package com.caldeza.fihappkolchi.model.data;

import com.squareup.moshi.Json;

import java.util.List;

public class MaincategoriesResponse {

    @Json(name = "CustomBanners")
    private List<String> customBanners;

    @Json(name = "PlayerConfig")
    private PlayerConfig playerConfig;

    @Json(name = "FootballFixtures")
    private List<FixtureCountry> footballFixtures;

    // Football table/standings
    @Json(name = "Tables")
    private List<TableModel> tables;

    @Json(name = "CustomInterAds")
    private List<CustomInterAdsItem> customInterAds;

    /**
     * The getters return the deserialized lists as they are, so a list is null, not empty, when
     * its key is missing from the JSON.
     */
    public List<CustomInterAdsItem> getCustomInterAds() { return customInterAds; }

    public List<String> getCustomBanners() { return customBanners; }
    public PlayerConfig getPlayerConfig() { return playerConfig; }
    public List<FixtureCountry> getFootballFixtures() { return footballFixtures; }
    public List<TableModel> getTables() { return tables; }
}
