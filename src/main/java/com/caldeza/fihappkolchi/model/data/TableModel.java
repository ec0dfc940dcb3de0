/*
 * Standings for one competition: the country name and flag, the competition name and the ordered
 * list of StandingTeam rows, all Serializable together.
 */
package com.caldeza.fihappkolchi.model.data;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class TableModel implements Serializable {

    @Json(name = "CountryName")
    private String countryName;

    @Json(name = "CountryFlag")
    private String countryFlag;

    @Json(name = "CompetitionName")
    private String competitionName;

    @Json(name = "Teams")
    private List<StandingTeam> teams;

    public String getCountryName() { return countryName; }
    public String getCountryFlag() { return countryFlag; }
    public String getCompetitionName() { return competitionName; }
    /**
     * Returns the list as deserialized, which is null when "Teams" is absent.
     */
    public List<StandingTeam> getTeams() { return teams; }
}
