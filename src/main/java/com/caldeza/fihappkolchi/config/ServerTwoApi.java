/*
 * Turns a parsed JSON feed into display data. categories groups stream objects under trimmed
 * category titles, in the order the titles first appear. embeds collects playable iframe variants
 * from a root object and its substreams. isLive and alwaysLive classify a single stream by its
 * flag and its time window. Every method is static and keeps no state, so each call builds fresh
 * collections and its dedupe sets last only for that call. An entry that fails a check is skipped
 * silently, so malformed input gives shorter results.
 */
package com.caldeza.fihappkolchi.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerTwoApi {
    /**
     * Either a boolean true or the number 1 under always_live counts, and a missing key falls
     * through both defaults to false.
     */
    public static boolean alwaysLive(JSONObject stream) {
        return stream.optBoolean("always_live", false)
                || stream.optInt("always_live", 0) == 1;
    }

    public static boolean isLive(JSONObject stream, long currentEpochSeconds) {
        // An always-live stream is live, whatever its start and end times.
        if (alwaysLive(stream)) {
            return true;
        }

        long start = stream.optLong("starts_at", 0L);
        long end = stream.optLong("ends_at", 0L);
        // The window is half-open in epoch seconds. With starts_at 100 and ends_at 200, times 100
        // to 199 are live and 200 is not. A missing or zero start, or an end not after the start,
        // makes the stream never live.
        return start > 0L
                && end > start
                && start <= currentEpochSeconds
                && currentEpochSeconds < end;
    }

    public static LinkedHashMap<String, List<JSONObject>> categories(JSONObject root) {
        LinkedHashMap<String, List<JSONObject>> ordered = new LinkedHashMap<>();
        JSONArray streams = root.optJSONArray("streams");
        // A response without success true, or without a streams array, gives an empty map rather
        // than null.
        if (!root.optBoolean("success") || streams == null) {
            return ordered;
        }

        for (int categoryIndex = 0; categoryIndex < streams.length(); categoryIndex++) {
            JSONObject category = streams.optJSONObject(categoryIndex);
            if (category == null || !(category.opt("category") instanceof String)) {
                continue;
            }

            String title = category.optString("category").trim();
            if (title.isEmpty()) {
                continue;
            }

            // Blocks that share a trimmed title merge into one list, and the map keeps the order
            // in which titles first appear.
            List<JSONObject> output = ordered.get(title);
            if (output == null) {
                output = new ArrayList<>();
                ordered.put(title, output);
            }

            // The id set is seeded from the list already built, so dedupe spans every block with
            // this title and not just the current one. Because add returns false for a repeat, it
            // also drops repeats inside the block.
            Set<String> existingIds = new HashSet<>();
            for (JSONObject existing : output) {
                existingIds.add(existing.optString("id"));
            }

            JSONArray nested = category.optJSONArray("streams");
            if (nested == null) {
                continue;
            }

            for (int i = 0; i < nested.length(); i++) {
                JSONObject source = nested.optJSONObject(i);
                if (source == null || !(source.opt("name") instanceof String)
                        || source.optString("name").trim().isEmpty()) {
                    continue;
                }
                Object id = source.opt("id");
                // Ids are compared by their string form, so the string "7" and the number 7 count
                // as the same stream.
                if ((!(id instanceof String) && !(id instanceof Number))
                        || id.toString().trim().isEmpty()
                        || !existingIds.add(id.toString())) {
                    continue;
                }

                JSONObject stream;
                try {
                    // The stream is copied through its JSON text, so the keys added later never
                    // touch the source object. The copy's title is the untrimmed name.
                    stream = new JSONObject(source.toString());
                    stream.put("title", source.optString("name"));
                } catch (JSONException ignored) {
                    continue;
                }

                try {
                    // starts_at is in seconds and date is in milliseconds, so 90 becomes 90000; a
                    // missing start gives 0.
                    stream.put("date", source.optLong("starts_at", 0L) * 1000L);
                    // The flag is read from the enclosing category, so every stream in an
                    // always-live category is marked. A stream's own always_live value was already
                    // copied with it.
                    if (alwaysLive(category)) {
                        stream.put("always_live", true);
                    }
                    output.add(stream);
                } catch (JSONException ignored) {
                    // Skip this stream.
                }
            }
        }

        return ordered;
    }

    public static JSONArray embeds(JSONObject root) {
        JSONArray output = new JSONArray();
        Set<String> seen = new HashSet<>();
        // The root is offered before the substreams, so its iframe wins any tie and gets stream
        // number 1 when it is valid.
        addEmbed(root, output, seen);
        JSONArray extras = root.optJSONArray("substreams");
        if (extras != null) {
            for (int i = 0; i < extras.length(); i++) {
                addEmbed(extras.optJSONObject(i), output, seen);
            }
        }
        return output;
    }

    private static void addEmbed(JSONObject source, JSONArray output, Set<String> seen) {
        if (source == null) {
            return;
        }

        String url = source.optString("iframe", "").trim();
        // Trimmed URLs are deduped across the root and all substreams. A URL that fails
        // ServerOneApi.validEmbed is dropped without using up a number.
        if (!ServerOneApi.validEmbed(url) || !seen.add(url)) {
            return;
        }

        try {
            String locale = source.optString("locale", "");
            // Only the language part of the locale is used: pt_BR becomes pt-BR, splits to pt and
            // displays as Portuguese in English.
            String language = locale.isEmpty()
                    ? "Unknown language"
                    : new Locale(locale.replace('_', '-').split("-")[0])
                    .getDisplayLanguage(Locale.ENGLISH);
            String sourceTag = source.optString("source_tag", "").trim();
            // The source label is the trimmed source_tag, falling back to name and then to Server
            // 2. streamNo is read before the put, so numbers run 1, 2, 3 over the variants
            // actually added.
            output.put(new JSONObject()
                    .put("embedUrl", url)
                    .put("language", language)
                    .put("source", sourceTag.isEmpty()
                            ? source.optString("name", "Server 2")
                            : sourceTag)
                    .put("streamNo", output.length() + 1));
        } catch (JSONException ignored) {
            // Ignore one malformed variant only.
        }
    }
}
