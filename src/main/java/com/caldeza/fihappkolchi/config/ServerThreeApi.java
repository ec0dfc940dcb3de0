/*
 * Maps another provider's reply. categories groups events under genre names, and embeds builds a
 * deduplicated, numbered list of valid HTTPS stream URLs. Malformed records are skipped rather
 * than failing the call.
 */
package com.caldeza.fihappkolchi.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerThreeApi {

    /**
     * Groups are created in genre-list order before any event is read, so categories follow that
     * order; groups left empty are removed at the end.
     */
    public static LinkedHashMap<String, List<JSONObject>> categories(JSONObject response) {
        LinkedHashMap<String, List<JSONObject>> result = new LinkedHashMap<>();
        Map<String, String> genres = new HashMap<>();
        JSONArray list = response.optJSONArray("genres");
        if (list != null) for (int i = 0; i < list.length(); i++) {
            JSONObject genre = list.optJSONObject(i);
            if (genre == null || !(genre.opt("name") instanceof String) ||
                    genre.optString("name").trim().isEmpty()) continue;
            String name = genre.optString("name").trim();
            // Genre ids are read as text, so a numeric id 3 matches an event whose genre 3 is read
            // the same way. Genres sharing a name share one group.
            genres.put(genre.optString("id"), name);
            if (!result.containsKey(name)) result.put(name, new ArrayList<>());
        }
        Set<String> identities = new HashSet<>();
        JSONArray events = response.optJSONArray("events");
        if (events != null) for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null || !(event.opt("name") instanceof String) ||
                    event.optString("name").trim().isEmpty()) continue;
            // The url identifies an event; without one, name and time are joined, as in
            // "Final|20:00".
            String identity = event.optString("url", "");
            if (identity.isEmpty()) identity = event.optString("name") + '|' + event.optString("time");
            if (!identities.add(identity)) continue;
            String category = genres.get(event.optString("genre"));
            // Events with a missing or unknown genre go to a catch-all group.
            if (category == null) category = "Other events";
            try {
                // Works on a copy so the response is untouched; poster is empty when logo is
                // absent.
                JSONObject mapped = new JSONObject(event.toString()).put("id", identity)
                        .put("title", event.optString("name")).put("poster", event.optString("logo", ""));
                List<JSONObject> group = result.get(category);
                if (group == null) result.put(category, group = new ArrayList<>());
                group.add(mapped);
            } catch (JSONException ignored) {}
        }
        result.values().removeIf(List::isEmpty);
        return result;
    }

    public static JSONArray embeds(JSONObject response) {
        JSONArray result = new JSONArray();
        JSONArray list = response.optJSONArray("streams");
        if (list == null) return result;
        // Duplicates are detected on the trimmed URL, so one link listed twice yields one embed.
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject stream = list.optJSONObject(i);
            if (stream == null) continue;
            String url = stream.optString("url", "").trim();
            if (!ServerOneApi.validEmbed(url) || !urls.add(url)) continue;
            try {
                // source is the stream's name, or "Stream" when absent; streamNo counts only the
                // streams kept, starting at 1.
                result.put(new JSONObject().put("embedUrl", url)
                        .put("source", stream.optString("name", "Stream")).put("language", "")
                        .put("streamNo", result.length() + 1));
            } catch (JSONException ignored) {}
        }
        return result;
    }
}
