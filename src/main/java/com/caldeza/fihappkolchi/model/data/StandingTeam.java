/*
 * One row of a league standings table as deserialized by Moshi: position, match counts, goals,
 * points and recent form. It implements Serializable so that a TableModel, which holds a list of
 * these rows, can be serialized as a whole.
 */
package com.caldeza.fihappkolchi.model.data;

import com.squareup.moshi.Json;

import java.io.Serializable;

public class StandingTeam implements Serializable {

    @Json(name = "Position")
    private int position;

    @Json(name = "TeamName")
    private String teamName;

    @Json(name = "TeamLogo")
    private String teamLogo;

    @Json(name = "Played")
    private int played;

    @Json(name = "Wins")
    private int wins;

    @Json(name = "Draws")
    private int draws;

    @Json(name = "Losses")
    private int losses;

    @Json(name = "GoalsFor")
    private int goalsFor;

    @Json(name = "GoalsAgainst")
    private int goalsAgainst;

    /**
     * GoalDifference and Points are taken from the feed as given. Nothing here recomputes them
     * from goals, wins or draws, so they can disagree with those fields.
     */
    @Json(name = "GoalDifference")
    private int goalDifference;

    @Json(name = "Points")
    private int points;

    @Json(name = "Form")
    private String form;

    public int getPosition() { return position; }
    public String getTeamName() { return teamName; }
    public String getTeamLogo() { return teamLogo; }
    public int getPlayed() { return played; }
    public int getWins() { return wins; }
    public int getDraws() { return draws; }
    public int getLosses() { return losses; }
    public int getGoalsFor() { return goalsFor; }
    public int getGoalsAgainst() { return goalsAgainst; }
    public int getGoalDifference() { return goalDifference; }
    public int getPoints() { return points; }
    public String getForm() {return form;}
}
