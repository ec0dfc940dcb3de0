/*
 * The standings of one competition, opened from TableSelectionActivity with its TableModel in the
 * "table" extra: a row per team with position, logo, name, played, wins, draws, losses, goals,
 * goal difference, points and form.
 */
package com.caldeza.fihappkolchi.ui.tables;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.config.ServerOneApi;
import com.caldeza.fihappkolchi.databinding.ActivityStandingsBinding;
import com.caldeza.fihappkolchi.databinding.ItemStandingTeamBinding;
import com.caldeza.fihappkolchi.model.data.StandingTeam;
import com.caldeza.fihappkolchi.model.data.TableModel;
import com.caldeza.fihappkolchi.ui.TvActivity;

import java.util.ArrayList;
import java.util.List;

public class StandingsActivity extends TvActivity {
    /**
     * Copy of the intent table's teams without null entries; the adapter reads only this list, so
     * onBindViewHolder never gets a null team.
     */
    private final List<StandingTeam> teams = new ArrayList<>();

    /**
     * Null, empty or whitespace-only text becomes "—"; other text is returned untrimmed, so " A "
     * stays " A ". TableSelectionActivity reuses it for its cells.
     */
    static String label(String value) {
        return value == null || value.trim().isEmpty() ? "—" : value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!restoreConfiguration()) return;
        // A missing or null "table" extra finishes the screen before any layout is set.
        TableModel table = (TableModel) getIntent().getSerializableExtra("table");
        if (table == null) {
            finish();
            return;
        }
        ActivityStandingsBinding binding = ActivityStandingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Each part is labelled on its own: competition null and country "Spain" gives "— ·
        // Spain".
        binding.LeagueTitle.setText(label(table.getCompetitionName()) + " · " + label(table.getCountryName()));
        binding.Close.setOnClickListener(view -> finish());
        // A null team list leaves the list empty.
        if (table.getTeams() != null) for (StandingTeam team : table.getTeams()) if (team != null) teams.add(team);
        // One span makes the grid a single column, one team per row.
        binding.StandingsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        binding.StandingsRecyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // ViewHolder is abstract, hence the empty anonymous subclass; the row binding is
                // rebuilt from itemView in each bind.
                return new RecyclerView.ViewHolder(ItemStandingTeamBinding.inflate(getLayoutInflater(), parent, false).getRoot()) {};
            }

            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                StandingTeam team = teams.get(position);
                ItemStandingTeamBinding row = ItemStandingTeamBinding.bind(holder.itemView);
                row.Position.setText(String.valueOf(team.getPosition()));
                row.TeamName.setText(label(team.getTeamName()));
                row.Played.setText(String.valueOf(team.getPlayed()));
                row.Wins.setText(String.valueOf(team.getWins()));
                row.Draws.setText(String.valueOf(team.getDraws()));
                row.Losses.setText(String.valueOf(team.getLosses()));
                row.GF.setText(String.valueOf(team.getGoalsFor()));
                row.GA.setText(String.valueOf(team.getGoalsAgainst()));
                row.GD.setText(String.valueOf(team.getGoalDifference()));
                row.Points.setText(String.valueOf(team.getPoints()));
                // A null form shows as empty text, not as "—".
                row.Form.setText(team.getForm() == null ? "" : team.getForm());
                // A logo that fails validEmbed loads null, which shows the fallback ball; the same
                // drawable stands as placeholder while loading and on error.
                Glide.with(StandingsActivity.this)
                        .load(ServerOneApi.validEmbed(team.getTeamLogo()) ? team.getTeamLogo() : null)
                        .placeholder(R.drawable.tv_ball)
                        .error(R.drawable.tv_ball)
                        .fallback(R.drawable.tv_ball)
                        .into(row.TeamLogo);
            }

            @Override public int getItemCount() {
                return teams.size();
            }
        });
        // Focus starts on Close, so the remote has a target even when the list is empty.
        binding.Close.requestFocus();
    }
}
