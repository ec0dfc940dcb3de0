/*
 * Shown instead of Home when the configuration asks for an update: its button opens the store
 * page of the update package.
 */
package com.caldeza.fihappkolchi.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.config.DataFetcher;
import com.caldeza.fihappkolchi.databinding.ActivityUpdateBinding;
import com.caldeza.fihappkolchi.playback.ExternalPlayer;

public class UpdateActivity extends TvActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When restoreConfiguration() returns false, onCreate stops before any view is set, since
        // the code below reads DataFetcher.mainCategoriesResponse.
        if (!restoreConfiguration()) return;
        ActivityUpdateBinding binding = ActivityUpdateBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The package name is read once at creation, and each click uses it.
        String updatePackage = DataFetcher.mainCategoriesResponse.getPlayerConfig().getUpdatePackage();
        binding.update.setOnClickListener(view -> {
            // openStore reports false when the store page cannot be opened, and the user then gets
            // the toast.
            if (!ExternalPlayer.openStore(this, updatePackage))
                Toast.makeText(this, R.string.external_player_store_unavailable, Toast.LENGTH_LONG).show();
        });
        // Focus starts on the button so the remote can press it right away.
        binding.update.requestFocus();
    }
}
