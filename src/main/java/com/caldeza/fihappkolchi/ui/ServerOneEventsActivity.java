/*
 * Lists the events of one configured events server in a three-column grid and opens the stream
 * list for a chosen event. onCreate checks the "serverId" extra and calls refresh. refresh fetches
 * the raw response with ProviderApi, parses it through prepare, groups events by category into
 * heading rows and event rows, and updates the status line. A generation counter shared by refresh
 * and onDestroy discards late results from an earlier refresh or from after destruction.
 */
package com.caldeza.fihappkolchi.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.caldeza.fihappkolchi.R;
import com.caldeza.fihappkolchi.config.DataFetcher;
import com.caldeza.fihappkolchi.config.ProviderApi;
import com.caldeza.fihappkolchi.config.ServerConfig;
import com.caldeza.fihappkolchi.config.ServerOneApi;
import com.caldeza.fihappkolchi.config.ServerTwoApi;
import com.caldeza.fihappkolchi.databinding.ActivityServerOneEventsBinding;
import com.caldeza.fihappkolchi.databinding.ItemServerOneEventBinding;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerOneEventsActivity extends BrowseActivity {
    /**
     * Holds String category headings and JSONObject events; the span lookup and the adapter both
     * branch on that type.
     */
    private final List<Object> rows = new ArrayList<>();
    private final EventsAdapter adapter = new EventsAdapter();
    private ActivityServerOneEventsBinding binding;
    private String serverId;
    /**
     * Bumped by every refresh and by onDestroy; a callback acts only while the value it captured
     * is still current.
     */
    private int generation;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!restoreConfiguration()) return;
        serverId = getIntent().getStringExtra("serverId");
        // Only ids with the "events-" prefix that requireServer accepts are served here; anything
        // else closes the screen before a layout is set.
        if (serverId == null || !serverId.startsWith("events-") || !requireServer(serverId)) {
            finish();
            return;
        }
        binding = ActivityServerOneEventsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.Title.setText(ServerConfig.name(serverId) + " · Events");
        GridLayoutManager layout = new GridLayoutManager(this, 3);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                return rows.get(position) instanceof String ? 3 : 1;
            }
        });
        binding.Events.setLayoutManager(layout);
        binding.Events.setAdapter(adapter);
        incremental(binding.Events);
        binding.Close.setOnClickListener(view -> finish());
        binding.Refresh.setOnClickListener(view -> refresh());
        binding.Close.requestFocus();
        refresh();
    }

    private void refresh() {
        if (!requireServer(serverId)) return;
        // Earlier fetch and parse work is cancelled before the new generation starts, and the
        // generation check below drops any result that still arrives.
        DataFetcher.cancel(this);
        cancelPreparation();
        int current = ++generation;
        binding.Status.setText("Loading " + ServerConfig.name(serverId) + " events…");
        ProviderApi.fetch(this, serverId, response -> {
            // The captured generation drops a response if another refresh has started since or the
            // screen is closing.
            if (current != generation || isFinishing() || isDestroyed()) return;
            prepare(() -> ProviderApi.parse(serverId, response), parsed -> {
                // LinkedHashMap keeps categories in the order they first appear, and events stay
                // in parsed order inside each category; a blank or missing category goes under
                // "Events". For parsed A("Football"), B(no category), C("Football"), the rows
                // become "Football · 2", A, C, "Events · 1", B.
                LinkedHashMap<String, List<JSONObject>> categories = new LinkedHashMap<>();
                for (JSONObject event : parsed) {
                    String category = event.optString("category", "");
                    if (category.isEmpty()) category = "Events";
                    List<JSONObject> groupedItems = categories.get(category);
                    if (groupedItems == null) {
                        groupedItems = new ArrayList<>();
                        categories.put(category, groupedItems);
                    }
                    groupedItems.add(event);
                }
                // Rows are cleared only after parsing succeeds, so a failed refresh leaves the
                // previous list on screen.
                rows.clear();
                for (Map.Entry<String, List<JSONObject>> entry : categories.entrySet()) {
                    rows.add(entry.getKey() + " · " + entry.getValue().size());
                    rows.addAll(entry.getValue());
                }
                catalogueChanged(true);
                binding.Status.setText(parsed.isEmpty()
                        ? "No events available. Select Refresh to retry."
                        : "D-pad  Browse     •     Select  Watch     •     Back  Return");
                    }, this::failed);
                }, error -> {
                    if (current == generation && !isFinishing()) failed();
                });
    }

    /**
     * Only the status text changes; rows keep whatever the last successful refresh produced.
     */
    private void failed() {
        binding.Status.setText("Unable to load "
                + ServerConfig.name(serverId) + ". Select Refresh to retry.");
    }

    private void watch(JSONObject event) {
        if (!requireServer(serverId)) return;
        // Embeds travel as a JSON string, or "[]" when the event has none. sourcePath is added
        // only when the event has that key, so the extra is absent rather than empty when the key
        // is missing.
        JSONArray streamArray = event.optJSONArray("embeds");
        Intent intent = new Intent(this, ServerOneStreamsActivity.class)
                .putExtra("serverId", serverId)
                .putExtra("title", event.optString("title"))
                .putExtra("embeds", streamArray == null ? "[]" : streamArray.toString());
        if (event.has("sourcePath")) intent.putExtra("sourcePath", event.optString("sourcePath"));
        startActivity(intent);
    }

    @Override protected void onDestroy() {
        // Advancing the generation makes any callback still in flight return without touching the
        // views.
        generation++;
        DataFetcher.cancel(this);
        super.onDestroy();
    }

    /**
     * Builds the schedule line. A positive "date" replaces timeText: it is read as epoch
     * milliseconds and formatted with a medium date and short time in the default locale. Any
     * timezone is then appended. Always-live events return "24/7 channel" outright, and an event
     * that is live now gets the status "LIVE". Example: no status, timeText "20:00" and timezone
     * "UTC" give "20:00 UTC", or "LIVE · 20:00 UTC" when live. With no status and no time, the
     * result is "Select to watch".
     */
    private String when(JSONObject event) {
        String state = event.optString("status");
        String time = event.optString("timeText");
        if (event.optLong("date") > 0) {
            time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new Date(event.optLong("date")));
        }
        if (!event.optString("timezone").isEmpty()) time += " " + event.optString("timezone");
        if (ServerTwoApi.alwaysLive(event)) return "24/7 channel";
        if (ServerTwoApi.isLive(event, System.currentTimeMillis() / 1000L)) state = "LIVE";
        return state.isEmpty() ? (time.isEmpty() ? "Select to watch" : time)
                : state + (time.isEmpty() ? "" : " · " + time);
    }

    private final class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The count is what visibleRows allows for the full row count, which works with the
         * incremental() setup in onCreate; positions past it are never bound.
         */
        @Override public int getItemCount() { return visibleRows(rows.size()); }

        @Override public int getItemViewType(int position) {
            return rows.get(position) instanceof String ? 0 : 1;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == 0) {
                View view = getLayoutInflater().inflate(
                        R.layout.item_event_section, parent, false);
                // Headings can't take focus or clicks, so D-pad movement skips them.
                view.setFocusable(false);
                view.setClickable(false);
                return new RecyclerView.ViewHolder(view) {};
            }
            return new EventHolder(ItemServerOneEventBinding.inflate(
                    getLayoutInflater(), parent, false));
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                ((TextView) holder.itemView).setText((String) rows.get(position));
                return;
            }
            JSONObject event = (JSONObject) rows.get(position);
            EventHolder eventHolder = (EventHolder) holder;
            String schedule = when(event);
            eventHolder.binding.EventTitle.setText(event.optString("title"));
            eventHolder.binding.EventTime.setText(schedule);
            // Cards with at least one team logo show the badge layout; otherwise they show the
            // poster image.
            boolean hasTeamArt = !event.optString("homeLogo").isEmpty()
                    || !event.optString("awayLogo").isEmpty();
            eventHolder.binding.Poster.setVisibility(hasTeamArt ? View.GONE : View.VISIBLE);
            eventHolder.binding.TeamArtwork.setVisibility(hasTeamArt ? View.VISIBLE : View.GONE);
            if (hasTeamArt) {
                // Background hue derived from the event id so each card keeps a stable colour.
                float hue = (event.optString("id").hashCode() % 360 + 360) % 360;
                eventHolder.binding.TeamArtwork.setBackground(new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR, new int[]{
                        Color.HSVToColor(new float[]{hue, .78f, .52f}),
                        Color.HSVToColor(new float[]{(hue + 100) % 360, .72f, .28f})}));
                // The live badge follows the schedule text, so it shows for "LIVE" but not for
                // "24/7 channel".
                eventHolder.binding.LiveBadge.setVisibility(
                        schedule.toUpperCase(Locale.ROOT).startsWith("LIVE")
                                ? View.VISIBLE : View.GONE);
                Glide.with(ServerOneEventsActivity.this)
                        .load(event.optString("homeLogo"))
                        .override(180, 180)
                        .fitCenter()
                        .placeholder(R.drawable.event_placeholder)
                        .error(R.drawable.event_placeholder)
                        .into(eventHolder.binding.HomeBadge);
                Glide.with(ServerOneEventsActivity.this)
                        .load(event.optString("awayLogo"))
                        .override(180, 180)
                        .fitCenter()
                        .placeholder(R.drawable.event_placeholder)
                        .error(R.drawable.event_placeholder)
                        .into(eventHolder.binding.AwayBadge);
            } else {
                // Without team logos, the poster comes from the event's image through
                // ServerOneApi.remotePoster, sized to 480 by 240.
                Glide.with(ServerOneEventsActivity.this)
                        .load(ServerOneApi.remotePoster(event.optString("image")))
                        .override(480, 240)
                        .placeholder(R.drawable.event_placeholder)
                        .error(R.drawable.event_placeholder)
                        .into(eventHolder.binding.Poster);
            }
            eventHolder.itemView.setContentDescription(event.optString("title")
                    + ". " + schedule + ". Select to watch");
            playbackClick(eventHolder.itemView, view -> watch(event));
        }

        /**
         * Clears the three image targets so a reused card can't receive a load started for its
         * previous event.
         */
        @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof EventHolder) {
                EventHolder eventHolder = (EventHolder) holder;
                Glide.with(ServerOneEventsActivity.this).clear(eventHolder.binding.Poster);
                Glide.with(ServerOneEventsActivity.this).clear(eventHolder.binding.HomeBadge);
                Glide.with(ServerOneEventsActivity.this).clear(eventHolder.binding.AwayBadge);
            }
        }
    }

    /**
     * Keeps the inflated binding, so event binds need no view lookups.
     */
    private static final class EventHolder extends RecyclerView.ViewHolder {
        final ItemServerOneEventBinding binding;
        EventHolder(ItemServerOneEventBinding value) {
            super(value.getRoot());
            binding = value;
        }
    }
}
