/*
 * Lists the competitions of the configuration's league tables (flag, competition, country); the
 * one chosen opens StandingsActivity with its TableModel.
 */
package com.caldeza.fihappkolchi.ui.tables;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.config.DataFetcher;
import com.caldeza.fihappkolchi.config.ServerOneApi;
import com.caldeza.fihappkolchi.databinding.ActivityTableSelectionBinding;
import com.caldeza.fihappkolchi.databinding.ItemTableSelectionBinding;
import com.caldeza.fihappkolchi.model.data.TableModel;
import com.caldeza.fihappkolchi.ui.TvActivity;

import java.util.ArrayList;
import java.util.List;

public class TableSelectionActivity extends TvActivity {
    /**
     * The configured tables without null entries, in configuration order; the adapter reads only
     * this list.
     */
    private final List<TableModel> tables = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!restoreConfiguration()) return;
        ActivityTableSelectionBinding binding = ActivityTableSelectionBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.ScreenTitle.setText("League tables");
        // The empty-list text view carries the message for a missing or empty table list.
        binding.NoFixturesText.setText("No league tables are available right now.");
        binding.Close.setOnClickListener(view -> finish());
        List<TableModel> configured = DataFetcher.mainCategoriesResponse.getTables();
        // A null table list from the configuration leaves the grid empty.
        if (configured != null) for (TableModel table : configured) if (table != null) tables.add(table);
        // Three cards per row.
        binding.TablesList.setLayoutManager(new GridLayoutManager(this, 3));
        binding.TablesList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(ItemTableSelectionBinding.inflate(getLayoutInflater(), parent, false).getRoot()) {};
            }

            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                TableModel table = tables.get(position);
                ItemTableSelectionBinding item = ItemTableSelectionBinding.bind(holder.itemView);
                item.CompetitionName.setText(StandingsActivity.label(table.getCompetitionName()));
                item.CountryName.setText(StandingsActivity.label(table.getCountryName()));
                // A flag that fails validEmbed loads null and shows the tables drawable instead,
                // which also serves as placeholder and error image.
                Glide.with(TableSelectionActivity.this)
                        .load(ServerOneApi.validEmbed(table.getCountryFlag()) ? table.getCountryFlag() : null)
                        .placeholder(R.drawable.tv_tables)
                        .error(R.drawable.tv_tables)
                        .fallback(R.drawable.tv_tables)
                        .into(item.CountryFlag);
                // The click goes through the inherited adClick, whose action opens
                // StandingsActivity with this TableModel under "table", the key that screen reads.
                adClick(holder.itemView, view -> startActivity(
                        new Intent(TableSelectionActivity.this, StandingsActivity.class).putExtra("table", table)));
            }

            @Override public int getItemCount() {
                return tables.size();
            }
        });
        showListState(binding.TablesList, false);
        // With no cards, Close takes focus so the remote still has a target.
        if (tables.isEmpty()) binding.Close.requestFocus();
    }
}
