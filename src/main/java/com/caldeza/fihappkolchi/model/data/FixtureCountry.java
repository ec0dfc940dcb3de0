/*
 * Moshi model of football fixtures nested by country, then competition, then match. All fields are
 * public and filled straight from the annotated JSON keys, so any of them is null when its key is
 * absent.
 */
package com.caldeza.fihappkolchi.model.data;

import com.squareup.moshi.Json;

import java.util.List;

public class FixtureCountry {

    @Json(name = "CountryFlag")
    public String flag;

    @Json(name = "CountryName")
    public String name;

    @Json(name = "Competitions")
    public List<Competition> competitions;

    public static class Competition {
        @Json(name = "CompetitionName")
        public String name;

        @Json(name = "Fixtures")
        public List<Match> fixtures;
    }

    /**
     * Status and MatchTime stay raw strings, and no parsing or time zone handling happens here.
     */
    public static class Match {
        @Json(name = "HomeTeam")
        public String home;

        @Json(name = "AwayTeam")
        public String away;

        @Json(name = "Status")
        public String status;

        @Json(name = "MatchTime")
        public String time;

        @Json(name = "HomeTeamLogo")
        public String homeLogo;

        @Json(name = "AwayTeamLogo")
        public String awayLogo;
    }
}
