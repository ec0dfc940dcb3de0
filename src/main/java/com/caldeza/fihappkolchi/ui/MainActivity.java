/*
 * Startup screen that loads the remote configuration through DataFetcher, then moves on once to
 * either UpdateActivity or HomeActivity and finishes itself. On failure it shows an error with a
 * Retry button, which runs the same load again after resetting the progress and status views.
 */
package com.caldeza.fihappkolchi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.config.DataFetcher;

public class MainActivity extends TvActivity {
    // Ensures the startup screen navigates onward only once.
    private boolean navigated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.StartupRetry).setOnClickListener(view -> loadConfiguration());
        loadConfiguration();
    }

    private void loadConfiguration() {
        findViewById(R.id.StartupProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.StartupRetry).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.StartupStatus)).setText("Getting your matchday ready…");
        DataFetcher.fetch(this, new DataFetcher.DataListener() {
            @Override public void onSuccess() {
                // Callbacks that arrive after the activity has begun closing are dropped, so no
                // screen is started from a closing activity.
                if (!isFinishing() && !isDestroyed()) goHome();
            }

            @Override public void onError(String error) {
                if (isFinishing() || isDestroyed()) return;
                // Show the error and offer a retry.
                findViewById(R.id.StartupProgress).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.StartupStatus)).setText(
                        "Unable to connect. Check your connection and try again.");
                findViewById(R.id.StartupRetry).setVisibility(View.VISIBLE);
                findViewById(R.id.StartupRetry).requestFocus();
            }
        });
    }

    private void goHome() {
        // The navigated flag makes sure repeated success callbacks, for instance after a retry,
        // start the next screen only once.
        if (navigated || isFinishing() || isDestroyed()) return;
        navigated = true;
        // The update screen is chosen when the config asks for it and its update version is above
        // 1. Either way this activity finishes, so Back does not return here.
        if (DataFetcher.mainCategoriesResponse.getPlayerConfig().isShowUpdate()
                && DataFetcher.mainCategoriesResponse.getPlayerConfig().getUpdateVersion() > 1) {
            startActivity(new Intent(this,
                    UpdateActivity.class));
            finish();
            return;
        }
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override protected void onDestroy() {
        // Fetch work for this activity is cancelled before the activity is torn down.
        DataFetcher.cancel(this);
        super.onDestroy();
    }
}
