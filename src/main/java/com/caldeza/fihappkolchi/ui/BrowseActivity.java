/*
 * Adds shared behaviour to TV browsing screens: it gates playback clicks on the external player's
 * availability, grows a RecyclerView catalogue one page of rows at a time, and runs background
 * preparation work whose results come back to the main thread. Paging state lives in rowLimit,
 * which subclasses read through visibleRows and change through revealRow and catalogueChanged.
 * Preparation runs on one worker thread and is tagged with a generation number, so
 * cancelPreparation can drop results that are still in flight. onDestroy cancels this work,
 * removes pending page checks and shuts the worker down.
 */
package com.caldeza.fihappkolchi.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.config.DataFetcher;
import com.caldeza.fihappkolchi.config.ServerOneApi;
import com.caldeza.fihappkolchi.databinding.DialogRequiredPlayerBinding;
import com.caldeza.fihappkolchi.model.data.PlayerConfig;
import com.caldeza.fihappkolchi.playback.ExternalPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BrowseActivity extends TvActivity {

    /**
     * Number of rows each page adds to rowLimit; revealRow also rounds up to a multiple of it.
     */
    private static final int PAGE_SIZE = 30;

    private RecyclerView catalogue;
    /**
     * Upper bound on rows shown; it only grows while scrolling and falls back to one page when
     * catalogueChanged returns to the top.
     */
    private int rowLimit = PAGE_SIZE;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private Future<?> preparation;
    private AlertDialog requiredPlayerDialog;
    // Bumped on cancel so results of a superseded preparation are dropped.
    private volatile int preparationGeneration;

    /**
     * Grows rowLimit by one page once the user is within two grid rows of the end, for example
     * with 5 spans and 30 loaded rows when the last visible position is at least 20.
     */
    private final Runnable nextPage = () -> {
        if (catalogue == null || isFinishing() || isDestroyed()) {
            return;
        }
        GridLayoutManager layoutManager = (GridLayoutManager) catalogue.getLayoutManager();
        int loaded = catalogue.getAdapter().getItemCount();
        // A count equal to rowLimit means the cap, not the data, is limiting the rows; a smaller
        // count means nothing more is left to load.
        if (loaded == rowLimit && layoutManager.findLastVisibleItemPosition() >= loaded - layoutManager.getSpanCount() * 2) {
            rowLimit += PAGE_SIZE;
            // The item count is read again after the limit is raised, so only the rows the adapter
            // now adds are reported as inserted.
            int added = catalogue.getAdapter().getItemCount() - loaded;
            if (added > 0) catalogue.getAdapter().notifyItemRangeInserted(loaded, added);
        }
    };

    protected void playbackClick(View source, View.OnClickListener action) {
        adClick(source, view -> {
            // A non-null requiredPlayerDialog means one is already open, so repeated clicks cannot
            // stack dialogs.
            if (isFinishing() || isDestroyed() || requiredPlayerDialog != null || !restoreConfiguration()) return;
            PlayerConfig config = DataFetcher.mainCategoriesResponse.getPlayerConfig();
            // The result is a string resource id for the blocking error, and 0 means playback may
            // go ahead.
            int blockingError = config.isPlayInExternalPlayer()
                    ? ExternalPlayer.availability(this, config.getPlayerPackage())
                    : 0;
            if (blockingError == R.string.external_player_missing) {
                showRequiredPlayer(config, view);
            } else if (blockingError != 0) {
                Toast.makeText(this, blockingError, Toast.LENGTH_LONG).show();
            } else {
                action.onClick(view);
            }
        });
    }

    private void showRequiredPlayer(PlayerConfig config, View returnFocus) {
        DialogRequiredPlayerBinding binding = DialogRequiredPlayerBinding.inflate(getLayoutInflater());
        binding.RequiredPlayerIcon.setClipToOutline(true);
        ViewCompat.setAccessibilityHeading(binding.RequiredPlayerTitle, true);
        String name = config.getPlayerName();
        binding.RequiredPlayerName.setText(name == null || name.trim().isEmpty() ? getString(R.string.external_player_default_name) : name.trim());
        String icon = config.getPlayerIconUrl() == null ? null : config.getPlayerIconUrl().trim();
        Glide.with(this)
                .load(ServerOneApi.validEmbed(icon) ? icon : null)
                .override(256)
                .fitCenter()
                .placeholder(R.drawable.player_play)
                .error(R.drawable.player_play)
                .fallback(R.drawable.player_play)
                .into(binding.RequiredPlayerIcon);

        // The field is set before show so that a click arriving meanwhile is blocked by the null
        // check in playbackClick.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.PlayerStreamDialog).setView(binding.getRoot()).create();
        requiredPlayerDialog = dialog;
        binding.RequiredPlayerInstall.setOnClickListener(view -> {
            dialog.dismiss();
            if (!ExternalPlayer.openStore(this, config.getPlayerPackage())) {
                Toast.makeText(this, R.string.external_player_store_unavailable, Toast.LENGTH_LONG).show();
            }
        });
        binding.RequiredPlayerDismiss.setOnClickListener(view -> dialog.dismiss());
        requiredPlayerDialog.setOnDismissListener(closed -> {
            // The field is cleared only if it still holds this dialog, so a newer dialog is never
            // forgotten.
            if (requiredPlayerDialog == closed) requiredPlayerDialog = null;
            Glide.with(getApplicationContext()).clear(binding.RequiredPlayerIcon);
            // Focus returns to the clicked view only while it is still on screen, so the focus
            // position is kept for TV remote navigation.
            if (!isFinishing() && !isDestroyed() && returnFocus.isShown()) returnFocus.requestFocus();
        });
        requiredPlayerDialog.show();
        styleTvDialog(requiredPlayerDialog, 640);
        requiredPlayerDialog.getWindow().setBackgroundDrawableResource(R.drawable.player_install_panel);
        binding.RequiredPlayerInstall.requestFocus();
    }

    protected void incremental(RecyclerView datalist) {
        catalogue = datalist;
        // Prefetch is turned off so the layout does not bind rows ahead of the paging check.
        catalogue.getLayoutManager().setItemPrefetchEnabled(false);
        catalogue.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Repeated scroll events collapse into one pending page check, which runs after
                // the current layout pass.
                recyclerView.removeCallbacks(nextPage);
                recyclerView.post(nextPage);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Image loads pause during scrolling and resume once it stops.
                    Glide.with(BrowseActivity.this).resumeRequests();
                } else {
                    Glide.with(BrowseActivity.this).pauseRequests();
                }
            }
        });
    }

    protected int visibleRows(int availableRows) {
        return Math.min(rowLimit, availableRows);
    }

    protected void revealRow(int index) {
        if (index >= rowLimit) {
            int loaded = catalogue.getAdapter().getItemCount();
            // Rounds up to the page that holds index; for example, index 45 gives ((45 / 30) + 1)
            // * 30 = 60.
            rowLimit = ((index / PAGE_SIZE) + 1) * PAGE_SIZE;
            int added = catalogue.getAdapter().getItemCount() - loaded;
            if (added > 0) catalogue.getAdapter().notifyItemRangeInserted(loaded, added);
        }
    }

    protected void catalogueChanged(boolean returnToTop) {
        if (returnToTop) rowLimit = PAGE_SIZE;
        catalogue.getAdapter().notifyDataSetChanged();
        if (returnToTop) catalogue.scrollToPosition(0);
    }

    protected <T> void prepare(Callable<T> work, Response.Listener<T> success, Runnable failure) {
        // The generation is captured at submit time and checked both before posting and again on
        // the main thread, since a cancel may land between the two.
        int generation = preparationGeneration;
        preparation = worker.submit(() -> {
            try {
                T result = work.call();
                if (generation == preparationGeneration) {
                    delivery.post(() -> { if (generation == preparationGeneration && !isFinishing() && !isDestroyed()) success.onResponse(result); });
                }
            } catch (Exception e) {
                if (generation == preparationGeneration) {
                    delivery.post(() -> { if (generation == preparationGeneration && !isFinishing() && !isDestroyed()) failure.run(); });
                }
            }
        });
    }

    protected void cancelPreparation() {
        preparationGeneration++;
        if (preparation != null) preparation.cancel(true);
        // Clears posts that are queued but not yet run, and with them every result already handed
        // off.
        delivery.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        // Dismissing here runs the dismiss listener, which clears the field and the icon load
        // before the screen stops.
        if (requiredPlayerDialog != null) requiredPlayerDialog.dismiss();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cancelPreparation();
        if (catalogue != null) {
            catalogue.removeCallbacks(nextPage);
        }
        worker.shutdownNow();
        super.onDestroy();
    }
}
