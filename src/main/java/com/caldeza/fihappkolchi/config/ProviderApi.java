/*
 * Reads a configured server's feed. fetch loads the server's api_url as a JSON object, parse turns
 * it into the list the screens read (events from the ServerTwo, ServerThree or ServerSix feed shape,
 * channels through ChannelApi), sources maps events-3's fetched sources to embed objects, and
 * webUrl gates the URLs that the app opens.
 */
package com.caldeza.fihappkolchi.config;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProviderApi {

    /**
     * An http or https URL with a host and no user info; a protocol-relative //host/x fails.
     */
    public static boolean webUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        Uri uri = Uri.parse(url.trim());
        return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
                && uri.getHost() != null && !uri.getHost().isEmpty() && uri.getUserInfo() == null;
    }

    public static void fetch(Activity activity, String serverId, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        ServerConfig.fetchObject(activity, serverId, "", listener, errorListener);
    }

    /**
     * Events for an events- server, channels for a channels- server; a body in no shape that an
     * adapter reads throws JSONException.
     */
    public static List<JSONObject> parse(String serverId, JSONObject response) throws JSONException {
        if (serverId.startsWith("channels-")) {
            if (response.optJSONArray("channels") == null) throw new JSONException("Unknown channel feed");
            return response.has("genres") ? ChannelApi.timstChannels(response) : ChannelApi.channels(response);
        }
        LinkedHashMap<String, List<JSONObject>> categories;
        int shape;
        if (response.optJSONArray("LiveEvents") != null) {
            categories = ServerSixApi.categories(response);
            shape = 6;
        } else if (response.optJSONArray("events") != null || response.optJSONArray("genres") != null) {
            categories = ServerThreeApi.categories(response);
            shape = 3;
        } else if (response.has("success") && response.optJSONArray("streams") != null) {
            categories = ServerTwoApi.categories(response);
            shape = 2;
        } else {
            throw new JSONException("Unknown event feed");
        }
        List<JSONObject> result = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> category : categories.entrySet()) {
            for (JSONObject event : category.getValue()) {
                event.put("category", category.getKey());
                if (!event.has("image") && event.has("poster")) event.put("image", event.optString("poster"));
                if (shape == 2) {
                    event.put("embeds", ServerTwoApi.embeds(event));
                } else if (shape == 3) {
                    event.put("embeds", ServerThreeApi.embeds(event));
                    if (!event.has("timeText") && event.opt("time") instanceof String)
                        event.put("timeText", event.optString("time"));
                    Uri url = Uri.parse(event.optString("url"));
                    String path = url.getEncodedPath();
                    if (serverId.equals("events-3") && path != null && path.startsWith("/api/v1/sources/"))
                        event.put("sourcePath", url.getEncodedQuery() == null ? path : path + "?" + url.getEncodedQuery());
                } else {
                    event.put("embeds", ServerSixApi.embeds(event));
                    if (!event.has("timeText") && event.opt("MatchTime") instanceof String)
                        event.put("timeText", event.optString("MatchTime"));
                }
                result.add(event);
            }
        }
        return result;
    }

    /**
     * events-3's sources as embed objects: each valid URL once, numbered from 1, with the source's
     * own headers and the given referer where the source names none.
     */
    public static JSONArray sources(JSONArray sources, String referer) throws JSONException {
        if (sources == null) throw new JSONException("Missing sources");
        JSONArray result = new JSONArray();
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source == null) continue;
            String url = source.optString("embedUrl", source.optString("url", "")).trim();
            if (!webUrl(url) || urls.contains(url)) continue;
            Map<String, String> headers;
            try {
                headers = ServerConfig.headers(source.optJSONObject("headers"));
            } catch (IllegalArgumentException invalid) {
                continue;
            }
            if (!headers.containsKey("Referer") && !referer.isEmpty()) headers.put("Referer", referer);
            urls.add(url);
            result.put(new JSONObject().put("embedUrl", url)
                    .put("source", source.optString("source", source.optString("name", "Stream")))
                    .put("language", source.optString("language", ""))
                    .put("headers", new JSONObject(headers))
                    .put("streamNo", result.length() + 1));
        }
        return result;
    }
}
