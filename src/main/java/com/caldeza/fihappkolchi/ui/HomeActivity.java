/*
 * Home menu that shows up to four entries from the player config loaded by DataFetcher, each
 * opening its own screen through adClick. Live matches and TV channels also need at least one
 * configured server id of their kind. Fixtures and tables depend on their config flags alone.
 */
package com.caldeza.fihappkolchi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import com.caldeza.fihappkolchi.config.DataFetcher;
import com.caldeza.fihappkolchi.config.ServerConfig;
import com.caldeza.fihappkolchi.databinding.ActivityHomeBinding;
import com.caldeza.fihappkolchi.model.data.PlayerConfig;
import com.caldeza.fihappkolchi.ui.tables.TableSelectionActivity;

public class HomeActivity extends TvActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!restoreConfiguration()) return;

        ActivityHomeBinding binding = ActivityHomeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        PlayerConfig config = DataFetcher.mainCategoriesResponse.getPlayerConfig();
        // A section whose flag is on but that has no "events" or "channels" server ids stays
        // hidden.
        boolean hasLiveMatches = config.isShowLiveMatches()
                && !ServerConfig.ids("events").isEmpty();
        boolean hasTvChannels = config.isShowTvChannels()
                && !ServerConfig.ids("channels").isEmpty();

        binding.LiveMatches.setVisibility(hasLiveMatches ? View.VISIBLE : View.GONE);
        binding.TvChannels.setVisibility(hasTvChannels ? View.VISIBLE : View.GONE);
        binding.Fixtures.setVisibility(config.isShowFixtures() ? View.VISIBLE : View.GONE);
        binding.Tables.setVisibility(config.isShowTables() ? View.VISIBLE : View.GONE);
        // The empty message shows only when all four entries are hidden.
        binding.HomeEmpty.setVisibility((hasLiveMatches || hasTvChannels
                || config.isShowFixtures() || config.isShowTables())
                ? View.GONE : View.VISIBLE);
        // Initial focus goes to the first visible entry in menu order, so a remote can act at
        // once; when no entry is visible, nothing gets focus.
        if (hasLiveMatches) binding.LiveMatches.requestFocus();
        else if (hasTvChannels) binding.TvChannels.requestFocus();
        else if (config.isShowFixtures()) binding.Fixtures.requestFocus();
        else if (config.isShowTables()) binding.Tables.requestFocus();

        adClick(binding.LiveMatches, view ->
                startActivity(new Intent(this, MatchServersActivity.class)));
        adClick(binding.TvChannels, view ->
                startActivity(new Intent(this, ChannelActivity.class)));
        adClick(binding.Fixtures, view ->
                startActivity(new Intent(this, FixturesActivity.class)));
        adClick(binding.Tables, view ->
                startActivity(new Intent(this, TableSelectionActivity.class)));
        // Back is routed to confirmExit instead of closing the home screen directly.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() { confirmExit(); }
                });
    }
}
