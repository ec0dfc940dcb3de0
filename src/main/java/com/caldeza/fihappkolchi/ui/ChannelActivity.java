/*
 * Shows the TV channels of one "channels-" server as a grid grouped into sorted sections, with a
 * favorites section on top and a search mode that has its own on-screen keyboard. refresh fetches
 * the catalogue, hands parsing and grouping to prepare, and fills groups and the flat channels
 * list. render then flattens these into the parallel rows and rowIds lists that ChannelAdapter
 * reads directly. The generation counter drops stale fetch results, and focusGeneration cancels
 * pending focus retries. While search is open, dispatchKeyEvent takes over D-pad movement between
 * the keyboard, the result grid and the header buttons.
 */
package com.caldeza.fihappkolchi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.config.ChannelApi;
import com.caldeza.fihappkolchi.config.DataFetcher;
import com.caldeza.fihappkolchi.config.ProviderApi;
import com.caldeza.fihappkolchi.config.ServerConfig;
import com.caldeza.fihappkolchi.config.ServerOneApi;
import com.caldeza.fihappkolchi.databinding.ActivityChannelsBinding;
import com.caldeza.fihappkolchi.databinding.ItemChannelBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class ChannelActivity extends BrowseActivity {
    /**
     * Shown in Status when nothing is loading, failed or being searched, and appended to the
     * message after a favorite is toggled.
     */
    private static final String HINT =
            "Select  Watch  •  Long tap / hold Select to favorite channels";
    /**
     * Every channel in section order, rebuilt from groups after each successful load; search and
     * the favorites section both filter this list.
     */
    private final List<JSONObject> channels = new ArrayList<>();
    private final ChannelAdapter adapter = new ChannelAdapter();
    /**
     * A TreeMap, so render emits sections in sorted key order.
     */
    private SortedMap<String, List<JSONObject>> groups = new TreeMap<>();
    /**
     * Starts disabled; setSearching enables it only while search is open, so Back closes search
     * instead of the activity.
     */
    private final OnBackPressedCallback searchBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            setSearching(false);
        }
    };
    private ActivityChannelsBinding binding;
    private String serverId;
    private String preferences;
    private Set<String> favorites;
    /**
     * Incremented by every refresh and by onDestroy; fetch callbacks compare it with the value
     * they captured and ignore results that are out of date.
     */
    private int generation;
    private boolean loading;
    private boolean loadFailed;
    private boolean searching;
    private String query = "";
    /**
     * Index into keys of the last focused keyboard key; the initial 3 is the first character key,
     * "a".
     */
    private int lastKey = 3;
    /**
     * Adapter position of the last focused search result; moving right off the keyboard returns
     * here, and a query change resets it to 0.
     */
    private int lastResult;
    /**
     * Bumped by anything that should cancel a pending focusResult retry.
     */
    private int focusGeneration;
    private final List<Button> keys = new ArrayList<>();
    /**
     * Each entry is either a String section header or a JSONObject channel; rowIds holds the
     * matching stable id at the same index.
     */
    private final List<Object> rows = new ArrayList<>();
    private final List<Long> rowIds = new ArrayList<>();
    /**
     * Never cleared, so a row key keeps the same id across renders and loads, and nextId only
     * grows.
     */
    private final Map<String, Long> ids = new HashMap<>();
    private long nextId;

    private static final class ChannelHolder extends RecyclerView.ViewHolder {
        final ItemChannelBinding card;

        ChannelHolder(ItemChannelBinding card) {
            super(card.getRoot());
            this.card = card;
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Returning here leaves binding null, which is why dispatchKeyEvent checks binding.
        if (!restoreConfiguration()) {
            return;
        }
        serverId = getIntent().getStringExtra("serverId");
        // Without a server id, serverPicker takes over and this screen does not build its layout.
        if (serverId == null) {
            serverPicker("channels", ChannelActivity.class);
            return;
        }
        // Only ids with the "channels-" prefix that also pass requireServer are accepted; anything
        // else closes the activity.
        if (!serverId.startsWith("channels-") || !requireServer(serverId)) {
            finish();
            return;
        }
        binding = ActivityChannelsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.Title.setText(ServerConfig.name(serverId) + " · Channels");
        // Favorites file per server: "channels-1" uses "channels", "channels-2" uses "channels2",
        // and another id such as "channels-7" uses "npoint_channels-7".
        preferences = serverId.equals("channels-1") ? "channels"
                : serverId.equals("channels-2") ? "channels2" : "npoint_" + serverId;
        // Copied into a mutable set that toggleFavorite edits; each write stores a fresh copy.
        favorites = new HashSet<>(getSharedPreferences(preferences, MODE_PRIVATE)
                .getStringSet("favorites", Collections.emptySet()));
        GridLayoutManager grid = new GridLayoutManager(this, 5) {
            @Override
            public View onInterceptFocusSearch(View focused, int direction) {
                int position = binding.Events.getChildAdapterPosition(focused);
                // Up from the first card row goes to a header button. While searching there are no
                // headers, so cards start at span group 0; in browse mode group 0 is the first
                // section header and cards start at group 1.
                if (direction == View.FOCUS_UP && position != RecyclerView.NO_POSITION
                        && getSpanSizeLookup().getSpanGroupIndex(position, getSpanCount())
                        == (searching ? 0 : 1)) {
                    return searching ? binding.Search : binding.Close;
                }
                return super.onInterceptFocusSearch(focused, direction);
            }
        };
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows span the full width; channel cards take one column each.
                return rows.get(position) instanceof String ? grid.getSpanCount() : 1;
            }
        });
        binding.Events.setLayoutManager(grid);
        // Ids come from rowIds, so the same channel in the same section keeps its item across
        // renders; with no item animator, full re-renders don't animate.
        adapter.setHasStableIds(true);
        binding.Events.setAdapter(adapter);
        binding.Events.setItemAnimator(null);
        incremental(binding.Events);
        binding.Close.setOnClickListener(view -> {
            if (searching) {
                setSearching(false);
            } else {
                finish();
            }
        });
        binding.Search.setOnClickListener(view -> setSearching(!searching));
        getOnBackPressedDispatcher().addCallback(this, searchBack);
        binding.Refresh.setOnClickListener(view -> refresh());
        // Initial focus is on Close until the catalogue arrives.
        binding.Close.requestFocus();
        // Search state saved in onSaveInstanceState is restored; query is set first because
        // setSearching(true) copies it into SearchQuery and only clears it when closing.
        if (state != null && state.getBoolean("searching")) {
            query = state.getString("query", "");
            setSearching(true);
        }
        // Called after the search restore, so the first render runs with an empty catalogue until
        // the fetch completes.
        refresh();
    }

    /**
     * Cancels any running fetch and preparation, starts a new generation and shows the loading
     * status. A response for that generation is parsed and grouped by prepare; any failure goes to
     * failed.
     */
    private void refresh() {
        if (!requireServer(serverId)) {
            return;
        }
        DataFetcher.cancel(this);
        cancelPreparation();
        final int request = ++generation;
        loading = true;
        loadFailed = false;
        updateStatus();
        ProviderApi.fetch(this, serverId, response -> {
            // Drops responses from an older refresh or for an activity that is closing.
            if (request != generation || isFinishing() || isDestroyed()) return;
            prepare(() -> ChannelApi.groups(ProviderApi.parse(serverId, response)),
                    prepared -> {
                        groups = prepared;
                        channels.clear();
                        // The flat list follows section order, so search and favorites see
                        // channels in the same order as the browse grid.
                        for (List<JSONObject> group : groups.values()) channels.addAll(group);
                        loading = false;
                        render();
                        catalogueChanged(true);
                        updateStatus();
                    }, this::failed);
        }, error -> {
            if (request == generation && !isFinishing() && !isDestroyed()) {
                failed();
            }
        });
    }

    /**
     * Leaves channels and rows untouched, so the previous catalogue stays visible under the error
     * message.
     */
    private void failed() {
        loading = false;
        loadFailed = true;
        updateStatus();
    }

    /**
     * Precedence is loading, then failure, then search, then empty catalogue, then the hint. In
     * search mode rows holds only channels, so rows.size() is the result count passed to the
     * format string.
     */
    private void updateStatus() {
        String message = loading
                ? "Loading channels…"
                : loadFailed
                ? "Unable to load channels. Select Refresh to retry."
                : searching
                ? getString(
                query.trim().isEmpty()
                        ? R.string.channel_search_prompt
                        : rows.isEmpty()
                        ? R.string.channel_search_empty
                        : R.string.channel_search_count,
                rows.size())
                : channels.isEmpty()
                ? "No channels available. Select Refresh to retry."
                : HINT;
        // The same text goes to both views; SearchMessage appears only while searching with no
        // results, so it serves as the empty-results notice.
        binding.Status.setText(message);
        binding.SearchMessage.setText(message);
        binding.SearchMessage.setVisibility(
                searching && rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Any fetch callback that arrives later sees a different generation and does nothing.
        generation++;
        DataFetcher.cancel(this);
        super.onDestroy();
    }

    /**
     * Only rebuilds rows and rowIds; every caller follows it with catalogueChanged and
     * updateStatus.
     */
    private void render() {
        rows.clear();
        rowIds.clear();
        if (searching) {
            for (JSONObject channel : ChannelApi.search(channels, query)) {
                // The "search|" prefix gives a search result a different id from the same
                // channel's browse-mode row.
                addRow(channel, "search|" + ChannelApi.key(channel));
            }
        } else {
            // Favorites keep their order from channels and still appear in their own section too;
            // the "favorites" key prefix keeps the two rows' ids distinct.
            List<JSONObject> saved = new ArrayList<>();
            for (JSONObject channel : channels) {
                if (favorites.contains(ChannelApi.key(channel))) {
                    saved.add(channel);
                }
            }
            if (!saved.isEmpty()) {
                section("Favorites", saved, "favorites");
            }
            for (Map.Entry<String, List<JSONObject>> entry : groups.entrySet()) {
                section(entry.getKey(), entry.getValue(), "country:" + entry.getKey());
            }
        }
    }

    private void section(String title, List<JSONObject> values, String group) {
        // Header text carries the count, for example "Favorites · 2".
        addRow(title + " · " + values.size(), group);
        for (JSONObject channel : values) {
            addRow(channel, group + "|" + ChannelApi.key(channel));
        }
    }

    // Keeps a stable id per row key so the adapter can use stable ids across renders.
    private void addRow(Object row, String key) {
        if (!ids.containsKey(key)) {
            ids.put(key, nextId++);
        }
        rows.add(row);
        rowIds.add(ids.get(key));
    }

    /**
     * remove returns false when the key was absent, so one call flips membership. The set is
     * persisted, the grid re-rendered, and the status updated.
     */
    private void toggleFavorite(JSONObject channel) {
        String key = ChannelApi.key(channel);
        if (!favorites.remove(key)) {
            favorites.add(key);
        }
        getSharedPreferences(preferences, MODE_PRIVATE).edit()
                .putStringSet("favorites", new HashSet<>(favorites)).apply();
        render();
        catalogueChanged(false);
        if (searching) {
            updateStatus();
        } else {
            // Outside search, the status reports the new state in front of HINT.
            binding.Status.setText((favorites.contains(key) ? "Added to favorites. " : "Removed from favorites. ") + HINT);
        }
    }

    /**
     * Switches between browse and search. It cancels pending result focus, builds the keyboard
     * once on first use, clears the query when closing, and sets 3 columns for results or 5 for
     * browsing. Focus goes to the last used key, or back to Search.
     */
    private void setSearching(boolean value) {
        searching = value;
        searchBack.setEnabled(value);
        focusGeneration++;
        if (value && keys.isEmpty()) {
            createKeyboard();
        }
        if (!value) {
            query = "";
        }
        binding.SearchQuery.setText(query);
        binding.SearchPanel.setVisibility(value ? View.VISIBLE : View.GONE);
        binding.Search.setText(value ? R.string.channel_search_close : R.string.channel_search);
        ((GridLayoutManager) binding.Events.getLayoutManager()).setSpanCount(value ? 3 : 5);
        render();
        catalogueChanged(true);
        updateStatus();
        if (value) {
            keys.get(lastKey).requestFocus();
        } else {
            binding.Search.requestFocus();
        }
    }

    // Row 0 holds clear, space and delete; the six rows below hold letters and digits.
    private void createKeyboard() {
        // 36 characters fill keys 3 to 38: key index i shows characters.charAt(i - 3), so 3 is "a"
        // and 38 is "0".
        String characters = "abcdefghijklmnopqrstuvwxyz1234567890";
        for (int rowIndex = 0; rowIndex < 7; rowIndex++) {
            LinearLayout row = new LinearLayout(this);
            binding.SearchKeyboard.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // Row 0 has 3 keys and rows 1 to 6 have 6 each, giving 39 keys in all.
            for (int column = 0; column < (rowIndex == 0 ? 3 : 6); column++) {
                int index = keys.size();
                Button key = (Button) getLayoutInflater().inflate(
                        R.layout.item_channel_search_key, row, false);
                key.setId(View.generateViewId());
                key.setText(index < 3
                        ? getString(new int[]{R.string.channel_search_clear,
                        R.string.channel_search_space, R.string.channel_search_delete}[index])
                        : String.valueOf(characters.charAt(index - 3)));
                if (index < 3) key.setTextSize(12f);
                // Records the focused key so focus can return to it from the results or the
                // header.
                key.setOnFocusChangeListener((view, focused) -> {
                    if (focused) {
                        lastKey = index;
                    }
                });
                // Key 0 clears, key 1 appends a space, key 2 deletes the last character, and every
                // other key appends its label.
                key.setOnClickListener(view -> {
                    String value;
                    if (index == 0) {
                        value = "";
                    } else if (index == 1) {
                        value = query + " ";
                    } else if (index == 2) {
                        value = deleteLast();
                    } else {
                        value = query + key.getText();
                    }
                    changeQuery(value);
                });
                // A long press on delete clears the whole query; other keys return false, so their
                // long press is not consumed.
                key.setOnLongClickListener(view -> {
                    if (index != 2) {
                        return false;
                    }
                    changeQuery("");
                    return true;
                });
                keys.add(key);
                row.addView(key);
            }
        }
    }

    /**
     * Steps back one code point, not one char, so a surrogate pair such as an emoji at the end is
     * removed whole; an empty query is returned unchanged.
     */
    private String deleteLast() {
        if (query.isEmpty()) {
            return query;
        }
        int end = query.offsetByCodePoints(query.length(), -1);
        return query.substring(0, end);
    }

    private void changeQuery(String value) {
        query = value;
        // Cancels pending result focus and resets lastResult. Focus moves to the keyboard before
        // the rows change, so it is not left on a result the new query may drop.
        focusGeneration++;
        lastResult = 0;
        if (binding.Events.hasFocus()) {
            keys.get(lastKey).requestFocus();
        }
        binding.SearchQuery.setText(query);
        render();
        catalogueChanged(true);
        updateStatus();
    }

    // Retries on later frames until the target row has been laid out.
    private void focusResult(int requested) {
        if (rows.isEmpty()) return;
        final int target = Math.max(0, Math.min(requested, rows.size() - 1));
        final int runId = ++focusGeneration;
        revealRow(target);
        binding.Events.scrollToPosition(target);
        binding.Events.post(new Runnable() {
            int attempts;

            @Override
            public void run() {
                // Stops if search closed, a newer focus request started, or the activity is
                // ending.
                if (!searching || runId != focusGeneration
                        || isFinishing() || isDestroyed()) {
                    return;
                }
                RecyclerView.ViewHolder holder =
                        binding.Events.findViewHolderForAdapterPosition(target);
                // Focuses only once the holder exists and no adapter update is pending. Otherwise
                // it retries on the next animation frame, running at most five times in all.
                if (holder != null && !binding.Events.hasPendingAdapterUpdates()) {
                    lastResult = target;
                    holder.itemView.requestFocus();
                } else if (++attempts < 5) {
                    binding.Events.postOnAnimation(this);
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events while search is open and the layout exists are handled here.
        if (!searching || binding == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_DEL) {
            changeQuery(deleteLast());
            return true;
        }
        if (code == KeyEvent.KEYCODE_ESCAPE) {
            setSearching(false);
            return true;
        }
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER
                || code == KeyEvent.KEYCODE_SEARCH) {
            focusResult(0);
            return true;
        }
        // Printable characters from a hardware keyboard are appended to the query; Ctrl and Alt
        // combinations are left alone, and D-pad keys produce no character, so they continue
        // below.
        int character = event.getUnicodeChar();
        if (character != 0 && Character.isValidCodePoint(character)
                && !Character.isISOControl(character) && !event.isCtrlPressed()
                && !event.isAltPressed()) {
            changeQuery(query + new String(Character.toChars(character)));
            return true;
        }
        if (code < KeyEvent.KEYCODE_DPAD_UP || code > KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.dispatchKeyEvent(event);
        }
        // Left and right are swapped for right-to-left layouts, so the index arithmetic below can
        // assume left-to-right order.
        if (binding.getRoot().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) code = KeyEvent.KEYCODE_DPAD_LEFT;
            else if (code == KeyEvent.KEYCODE_DPAD_LEFT) code = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        View focused = getCurrentFocus();
        int keyIndex = keys.indexOf(focused);
        if (keyIndex >= 0) {
            // Keys in row 0 are twice as wide, so they map to even columns of the grid below.
            int row = keyIndex < 3 ? 0 : (keyIndex - 3) / 6 + 1;
            int column = keyIndex < 3 ? keyIndex * 2 : (keyIndex - 3) % 6;
            // Up from the top key row leaves the keyboard for the Search button.
            if (code == KeyEvent.KEYCODE_DPAD_UP && row == 0) {
                binding.Search.requestFocus();
                return true;
            }
            // Right from the last key of a row (delete in row 0, column 5 elsewhere) jumps to the
            // results at lastResult.
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && (row == 0 ? keyIndex == 2 : column == 5)) {
                focusResult(lastResult);
                return true;
            }
            int next;
            // Left at column 0, and Down on the last row, fall through to the else branch and keep
            // focus on the same key.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT && column > 0) {
                next = keyIndex - 1;
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                next = keyIndex + 1;
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                // Up from row 1 maps column to the wide key above: columns 4 and 5 both reach key
                // 2, delete.
                next = row == 1 ? column / 2 : keyIndex - 6;
            } else if (code == KeyEvent.KEYCODE_DPAD_DOWN && row < 6) {
                // Down from row 0 goes to columns 0, 2 or 4 of row 1, that is keys 3, 5 or 7.
                next = row == 0 ? column + 3 : keyIndex + 6;
            } else {
                next = keyIndex;
            }
            keys.get(next).requestFocus();
            return true;
        }
        // The result grid has 3 columns and no headers while searching, so position % 3 is the
        // column and position / 3 the row.
        RecyclerView.ViewHolder holder = focused == null ? null
                : binding.Events.findContainingViewHolder(focused);
        if (holder != null) {
            int position = holder.getAdapterPosition();
            // A holder without a position yet (during layout) still consumes the key so focus does
            // not jump.
            if (position == RecyclerView.NO_POSITION) return true;
            lastResult = position;
            // Up from the first row goes to Search, and Left from the first column goes back to
            // the keyboard.
            if (code == KeyEvent.KEYCODE_DPAD_UP && position < 3) {
                binding.Search.requestFocus();
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT && position % 3 == 0) {
                keys.get(lastKey).requestFocus();
            } else if ((code != KeyEvent.KEYCODE_DPAD_RIGHT
                    || (position % 3 != 2 && position != rows.size() - 1))
                    && (code != KeyEvent.KEYCODE_DPAD_DOWN
                    || position / 3 != (rows.size() - 1) / 3)) {
                int next = code == KeyEvent.KEYCODE_DPAD_UP ? position - 3 :
                        code == KeyEvent.KEYCODE_DPAD_DOWN ? position + 3 :
                                code == KeyEvent.KEYCODE_DPAD_LEFT ? position - 1 : position + 1;
                focusResult(next);
            }
            return true;
        }
        // Left and right move along Close, Search and Refresh, clamped at both ends.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            List<View> controls = Arrays.asList(binding.Close,
                    binding.Search, binding.Refresh);
            int index = controls.indexOf(focused);
            if (index >= 0) {
                controls.get(Math.max(0, Math.min(2,
                        index + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)))).requestFocus();
                return true;
            }
        }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down from Refresh goes to the first result if there is one; from any other control
            // it returns to the keyboard.
            if (focused == binding.Refresh && !rows.isEmpty()) {
                focusResult(0);
            } else {
                keys.get(lastKey).requestFocus();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Read back in onCreate to reopen search with the same query.
        state.putBoolean("searching", searching);
        state.putString("query", query);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStop() {
        // Cancels any focusResult retry still scheduled.
        focusGeneration++;
        super.onStop();
    }

    /**
     * Reads rows and rowIds directly; view type 0 is a String header and 1 is a channel card.
     */
    private final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return visibleRows(rows.size());
        }

        @Override
        public long getItemId(int position) {
            return rowIds.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof String ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                TextView label = (TextView) getLayoutInflater().inflate(
                        R.layout.item_event_section, parent, false);
                // Headers cannot take focus or clicks, so D-pad movement passes over them.
                label.setFocusable(false);
                label.setClickable(false);
                label.setTextSize(16f);
                return new RecyclerView.ViewHolder(label) {
                };
            }
            return new ChannelHolder(ItemChannelBinding.inflate(getLayoutInflater(), parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (getItemViewType(position) == 0) {
                ((TextView) viewHolder.itemView).setText((String) rows.get(position));
                return;
            }
            ChannelHolder holder = (ChannelHolder) viewHolder;
            JSONObject channel = (JSONObject) rows.get(position);
            String title = channel.optString("name");
            String status = channel.optString("status", "Status unavailable");
            // Favorites get a star before their name, and their content description tells how to
            // remove them.
            boolean saved = favorites.contains(ChannelApi.key(channel));
            holder.card.EventTitle.setText((saved ? "★ " : "") + title);
            holder.card.EventTime.setText(status);
            RequestManager glide = Glide.with(ChannelActivity.this);
            // Falls back from the default image to png, then svg, then the bundled icon.
            glide.load(ServerOneApi.remotePoster(
                            ChannelApi.imageUrl(serverId, channel, "")))
                    .override(240, 128)
                    .fitCenter()
                    .placeholder(R.drawable.tv_channels)
                    .error(glide.load(ServerOneApi.remotePoster(
                                    ChannelApi.imageUrl(serverId, channel, "png")))
                            .override(240, 128)
                            .fitCenter()
                            .error(glide.load(ServerOneApi.remotePoster(
                                            ChannelApi.imageUrl(serverId, channel, "svg")))
                                    .override(240, 128)
                                    .fitCenter()
                                    .error(R.drawable.tv_channels)))
                    .into(holder.card.Poster);
            holder.itemView.setContentDescription(title + ". " + ChannelApi.country(channel)
                    + ". " + status + (saved ? ". Favorite. Hold Select to remove from favorites"
                    : ". Hold Select to add to favorites"));
            // Opens the streams screen with the server id, the channel name and the channel's
            // embeds as a JSON string.
            playbackClick(holder.itemView, view -> startActivity(
                    new Intent(ChannelActivity.this, ServerOneStreamsActivity.class)
                            .putExtra("serverId", serverId)
                            .putExtra("title", title)
                            .putExtra("embeds", ChannelApi.embeds(channel).toString())));
            // A long press toggles the favorite; returning true consumes it.
            holder.itemView.setOnLongClickListener(view -> {
                toggleFavorite(channel);
                return true;
            });
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ChannelHolder) {
                // Clears the Glide request when a card is recycled, so a late image load does not
                // land on a poster now showing another channel.
                Glide.with(ChannelActivity.this).clear(((ChannelHolder) viewHolder).card.Poster);
            }
        }
    }
}
