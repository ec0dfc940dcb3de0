/*
 * Converts one provider's JSON replies into app shapes. categories groups live events by cup name,
 * and embeds turns stream records into a numbered embed list with per-stream headers. Both skip
 * malformed records instead of failing, and both drop duplicates by an identity string.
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

/** Server Six adapter: groups live events by cup and turns stream data into embeds. */
public final class ServerSixApi {

    /**
     * Groups keep the order in which each cup first appears, and an empty cup name falls back to
     * "Events".
     */
    public static LinkedHashMap<String, List<JSONObject>> categories(JSONObject response) {
        LinkedHashMap<String, List<JSONObject>> result = new LinkedHashMap<>();
        JSONArray events = response.optJSONArray("LiveEvents");
        if (events == null) return result;
        Set<String> identities = new HashSet<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) continue;
            String home = text(event, "FirstTeamName"), away = text(event, "SecondTeamName");
            // Events missing either team name are skipped.
            if (home.isEmpty() || away.isEmpty()) continue;
            String category = text(event, "CupName");
            if (category.isEmpty()) category = "Events";
            // The identity joins cup, teams and kickoff text and becomes the event id, so a
            // repeated event appears only once.
            String identity = category + '|' + home + '|' + away + '|' + text(event, "MatchTime");
            if (!identities.add(identity)) continue;
            try {
                // Copied through toString so the response stays unchanged; id and title are added
                // only to the copy.
                JSONObject mapped = new JSONObject(event.toString())
                        .put("id", identity).put("title", home + " vs " + away);
                List<JSONObject> group = result.get(category);
                if (group == null) result.put(category, group = new ArrayList<>());
                group.add(mapped);
            } catch (JSONException ignored) {}
        }
        return result;
    }

    public static JSONArray embeds(JSONObject response) {
        JSONArray result = new JSONArray();
        JSONArray streams = response.optJSONArray("StreamData");
        if (streams == null) return result;
        Set<String> identities = new HashSet<>();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if (stream == null) continue;
            String link = text(stream, "StreamLink");
            // Links that ProviderApi.webUrl rejects are skipped.
            if (!ProviderApi.webUrl(link)) continue;
            JSONArray names = stream.optJSONArray("NewappHeaders"),
                    values = stream.optJSONArray("NewappHeadersValues");
            // Header names and values arrive as parallel arrays. Both must be absent, or both
            // present with equal length; otherwise the stream is skipped.
            if ((names == null) != (values == null) || names != null && names.length() != values.length()) continue;
            JSONObject headers = new JSONObject();
            boolean valid = true;
            for (int j = 0; names != null && j < names.length(); j++) {
                Object name = names.opt(j), value = values.opt(j);
                // Names must be HTTP tokens, values printable ASCII, and lowercased names unique;
                // a single bad pair drops the whole stream.
                if (!(name instanceof String) || !(value instanceof String) ||
                        !((String) name).matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+") ||
                        !((String) value).matches("[\\x20-\\x7E]*") ||
                        headers.has(((String) name).toLowerCase(Locale.ROOT))) { valid = false; break; }
                try { headers.put(((String) name).toLowerCase(Locale.ROOT), value); }
                catch (JSONException error) { valid = false; break; }
            }
            if (!valid) continue;
            // The same link with different headers counts as a separate stream.
            String identity = link + '|' + headers.toString();
            if (!identities.add(identity)) continue;
            try {
                // streamNo is the one-based position in the output, so skipped records leave no
                // gaps in numbering.
                result.put(new JSONObject().put("embedUrl", link).put("headers", headers)
                        .put("source", "Stream").put("language", "").put("streamNo", result.length() + 1));
            } catch (JSONException ignored) {}
        }
        return result;
    }

    /**
     * Non-string values, numbers included, read as empty text.
     */
    private static String text(JSONObject value, String key) {
        return value.opt(key) instanceof String ? value.optString(key).trim() : "";
    }
}
