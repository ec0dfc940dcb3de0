/*
 * Base of every screen. It checks that the configuration is loaded (restoreConfiguration) and that
 * a server may be used (requireServer), runs the custom interstitial before a click's action
 * (adClick), asks before leaving the app (confirmExit), lists a category's servers and opens the
 * target screen with the one chosen (serverPicker), sizes dialogs for the TV (styleTvDialog) and
 * switches a list between loading, empty text and rows (showListState).
 */
package com.caldeza.fihappkolchi.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.config.AppConfig;
import com.caldeza.fihappkolchi.config.DataFetcher;
import com.caldeza.fihappkolchi.config.ServerConfig;
import com.caldeza.fihappkolchi.databinding.ActivityServerPickerBinding;
import com.caldeza.fihappkolchi.databinding.ItemServerBinding;

import java.util.List;

public class TvActivity extends AppCompatActivity {

    /**
     * True while the configuration and the server list are loaded; otherwise the app restarts
     * from its start screen and this one closes.
     */
    protected boolean restoreConfiguration() {
        if (DataFetcher.mainCategoriesResponse != null && ServerConfig.loaded()) return true;
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        return false;
    }

    /** True for an enabled server; otherwise tells the user and closes the screen. */
    protected boolean requireServer(String id) {
        if (ServerConfig.enabled(id)) return true;
        Toast.makeText(this, "This server is not available", Toast.LENGTH_LONG).show();
        finish();
        return false;
    }

    protected void adClick(View view, View.OnClickListener action) {
        view.setOnClickListener(clicked -> AppConfig.ShowInterstitial(this, () -> action.onClick(clicked)));
    }

    protected void confirmExit() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.PlayerStreamDialog)
                .setTitle(getString(R.string.exit_title))
                .setMessage(getString(R.string.exit_message))
                .setPositiveButton(getString(R.string.exit_action), (shown, which) -> finishAffinity())
                .setNegativeButton(getString(android.R.string.cancel), (shown, which) -> shown.dismiss())
                .create();
        dialog.show();
        styleTvDialog(dialog, 520);
        // Staying is the safe default: Cancel takes focus once the dialog is on screen.
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancel.post(cancel::requestFocus);
    }

    /** Lists the enabled servers of the category in display order; the one chosen opens target. */
    protected void serverPicker(String category, Class<?> target) {
        ActivityServerPickerBinding binding = ActivityServerPickerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        List<String> ids = ServerConfig.ids(category);
        binding.Title.setText(category.equals("events") ? "Live events · Choose a server" : "TV channels · Choose a server");
        binding.Status.setText(ids.isEmpty() ? "No servers are available right now." : "Select a server to continue");
        binding.Close.setOnClickListener(view -> finish());
        binding.ServerList.setLayoutManager(new GridLayoutManager(this, 1));
        binding.ServerList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(ItemServerBinding.inflate(getLayoutInflater(), parent, false).getRoot()) {};
            }

            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                String id = ids.get(position);
                ItemServerBinding.bind(holder.itemView).ServerName.setText(ServerConfig.name(id));
                adClick(holder.itemView, view -> startActivity(new Intent(TvActivity.this, target).putExtra("serverId", id)));
            }

            @Override public int getItemCount() {
                return ids.size();
            }
        });
        if (!ids.isEmpty()) binding.ServerList.post(() -> {
            RecyclerView.ViewHolder first = binding.ServerList.findViewHolderForAdapterPosition(0);
            if (first != null) first.itemView.requestFocus();
        });
        else binding.Close.requestFocus();
    }

    /** Gives a shown dialog the width in dp, within the screen, and readable, focusable buttons. */
    protected void styleTvDialog(AlertDialog dialog, int widthDp) {
        Window window = dialog.getWindow();
        if (window == null) return;
        float density = getResources().getDisplayMetrics().density;
        int width = Math.min(Math.round(widthDp * density),
                getResources().getDisplayMetrics().widthPixels - Math.round(96 * density));
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) button.setFocusable(true);
        }
    }

    /** Shows the loading row, the empty text or the list, as the screen's layout holds them. */
    protected void showListState(RecyclerView list, boolean loading) {
        View progress = findViewById(R.id.Loading);
        View empty = findViewById(R.id.NoFixturesText);
        boolean hasRows = list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        if (progress != null) progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (empty != null) empty.setVisibility(!loading && !hasRows ? View.VISIBLE : View.GONE);
        list.setVisibility(!loading && hasRows ? View.VISIBLE : View.GONE);
        if (!loading && hasRows) list.post(() -> {
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
            if (first != null && first.itemView.isFocusable()) first.itemView.requestFocus();
        });
    }

    /** Called while a custom interstitial covers the screen; playing screens pause under it. */
    public void onInterstitialVisibilityChanged(boolean visible) {
    }
}
