/*
 * Turns raw channel JSON into cleaned, de-duplicated channel objects, and from these derives
 * search results, identity keys, country labels, sorted groups, logo URLs and playable embeds.
 * channels and timstChannels are the two entry points for differently shaped responses. Both
 * produce JSONObjects carrying name, code, category, image and either url or timstId, which are
 * the fields the other methods read. Each kept entry is a fresh copy, so the parsed response
 * itself is never modified.
 */
package com.caldeza.fihappkolchi.config;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelApi {

    public static List<JSONObject> channels(JSONObject response) {
        List<JSONObject> result = new ArrayList<>();
        Set<String> embeds = new HashSet<>();
        JSONArray channels = response.optJSONArray("channels");
        if (channels != null) for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            // Only string values are accepted for name and url, so a number or nested object in
            // either field drops the entry.
            if (channel == null || !(channel.opt("name") instanceof String) || !(channel.opt("url") instanceof String)) continue;
            String name = channel.optString("name").trim();
            String embed = channel.optString("url").trim();
            // An entry needs a non-empty trimmed name and a valid embed. For duplicate URLs only
            // the first entry is kept, because the set's add returns false for repeats.
            if (name.isEmpty() || !ServerOneApi.validEmbed(embed) || !embeds.add(embed)) continue;
            try {
                result.add(new JSONObject(channel.toString()).put("name", name).put("url", embed));
            } catch (JSONException ignored) {}
        }
        return result;
    }

    public static List<JSONObject> timstChannels(JSONObject response) {
        List<JSONObject> result = new ArrayList<>();
        Map<String, String> genres = new HashMap<>();
        JSONArray genreData = response.optJSONArray("genres");
        JSONArray channels = response.optJSONArray("channels");

        // Channels refer to genres by id; map each id to its name.
        if (genreData != null) for (int i = 0; i < genreData.length(); i++) {
            JSONObject genre = genreData.optJSONObject(i);
            // Both sides read the id with optString, so a numeric genre id 5 and a channel genre
            // of 5 both become "5" and match. If an id repeats, the last name wins.
            if (genre != null && genre.opt("name") instanceof String && !genre.optString("name").trim().isEmpty())
                genres.put(genre.optString("id"), genre.optString("name").trim());
        }

        if (channels == null) return result;
        Set<String> streamIds = new HashSet<>();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel == null || !(channel.opt("name") instanceof String) || !(channel.opt("url") instanceof String)) continue;
            String name = channel.optString("name").trim();
            String streamId = channel.optString("url").trim();
            // Here url holds a stream id rather than an embed URL, so it is only checked for being
            // non-empty and unique.
            if (name.isEmpty() || streamId.isEmpty() || !streamIds.add(streamId)) continue;

            String category = genres.get(channel.optString("genre"));
            try {
                // Maps flag to code and logo to image, and turns viewers into status text with
                // negatives clamped, so -3 viewers gives "0 watching".
                result.add(new JSONObject(channel.toString())
                        .put("name", name).put("timstId", streamId)
                        .put("code", channel.optString("flag", ""))
                        .put("image", channel.optString("logo", ""))
                        .put("category", category == null ? "Other channels" : category)
                        .put("status", Math.max(0, channel.optInt("viewers", 0)) + " watching"));
            } catch (JSONException ignored) {}
        }
        return result;
    }

    public static List<JSONObject> search(List<JSONObject> channels, String query) {
        String lowercase = query.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> result = new ArrayList<>();
        // A blank query returns no channels, not all of them.
        if (lowercase.isEmpty()) return result;
        // Matches a substring of either the name or the code, case-insensitively, so "us" finds
        // code "US".
        for (JSONObject channel : channels)
            if (channel.optString("name").toLowerCase(Locale.ROOT).contains(lowercase)
                    || channel.optString("code").toLowerCase(Locale.ROOT).contains(lowercase))
                result.add(channel);
        return result;
    }

    public static String key(JSONObject channel) {
        // The check uses has, so even an empty favoriteId takes priority. Without either id, code
        // " US " and name "News" give "us|news".
        if (channel.has("favoriteId")) return "id|" + channel.optString("favoriteId");
        if (channel.has("timstId")) return "timst|" + channel.optString("timstId");
        return channel.optString("code", "").trim().toLowerCase(Locale.ROOT) + '|'
                + channel.optString("name", "").trim().toLowerCase(Locale.ROOT);
    }

    public static String country(JSONObject channel) {
        if (!channel.optString("country").isEmpty()) return channel.optString("country");
        String code = channel.optString("code", "").trim();
        // Only a two-letter code is treated as a region, and it yields that country's name in the
        // default display language. Anything else falls back to "Other countries".
        return code.matches("[a-zA-Z]{2}")
                ? new Locale("", code.toUpperCase(Locale.ROOT)).getDisplayCountry()
                : "Other countries";
    }

    public static SortedMap<String, List<JSONObject>> groups(List<JSONObject> channels) {
        // The TreeMap keeps groups in natural string order, and channels inside a group keep their
        // input order.
        SortedMap<String, List<JSONObject>> result = new TreeMap<>();
        for (JSONObject channel : channels) {
            String country = country(channel);
            String category = channel.optString("category", "");
            // A channel with category Sports and code gb lands in "Sports · United Kingdom" under
            // an English locale.
            String group = category.isEmpty() ? country : category + " · " + country;
            if (!result.containsKey(group)) result.put(group, new ArrayList<>());
            result.get(group).add(channel);
        }
        return result;
    }

    public static String imageUrl(String serverKey, JSONObject channel, String viewportClass) {
        if (!ServerConfig.enabled(serverKey)) return "";

        String image = channel.optString("image", "").trim();
        String origin = ServerConfig.origin(ServerConfig.apiUrl(serverKey, ""));
        // A root-relative path such as /img/a.png is joined to the server origin.
        // Protocol-relative //host paths are left unchanged and must pass webUrl as they are.
        if (image.startsWith("/") && !image.startsWith("//")) image = origin + image;
        if (!ProviderApi.webUrl(image)) return "";

        Uri uri = Uri.parse(image);
        // Only channels-1 logos under this path are rewritten. The host is replaced by the
        // configured origin's authority, while scheme, path and query are kept.
        if (serverKey.equals("channels-1") && uri.getPath() != null
                && uri.getPath().startsWith("/api/v1/channels/images6318/")) {
            Uri.Builder builder = uri.buildUpon().encodedAuthority(Uri.parse(origin).getEncodedAuthority());
            // A trailing webp, png or svg extension in any case is replaced, so logo.PNG with
            // "small" becomes logo.small.
            if (!viewportClass.isEmpty())
                builder.path(uri.getPath().replaceFirst("(?i)\\.(webp|png|svg)$", "." + viewportClass));
            return builder.build().toString();
        }

        // Other images exist only in their original form, so a request for a viewport variant gets
        // an empty string.
        return viewportClass.isEmpty() ? image : "";
    }

    public static JSONArray embeds(JSONObject channel) {
        // An explicit embeds array wins. Timst channels are resolved by ServerThreeApi. Otherwise
        // a single stream is built from url, or an empty array is returned if url is not a valid
        // embed.
        if (channel.optJSONArray("embeds") != null) return channel.optJSONArray("embeds");
        if (channel.has("timstId")) return ServerThreeApi.embeds(channel);
        JSONArray result = new JSONArray();
        String url = channel.optString("url", "").trim();
        if (ServerOneApi.validEmbed(url)) {
            try {
                result.put(new JSONObject()
                        .put("embedUrl", url).put("source", channel.optString("name", "Channel"))
                        .put("language", "").put("streamNo", 1));
            } catch (JSONException ignored) {}
        }
        return result;
    }
}
