/*
 * Loads the server list from a remote JSON document, validates every entry, and keeps the result
 * in one static snapshot that all the other static helpers read. Until a fetch has succeeded, get
 * returns null, enabled is false and ids is empty. After loading, callers check or require an
 * enabled entry, build its API URL and request headers, and send text or JSON requests through the
 * shared Volley queue, tagged with the activity. Header maps are case-insensitive. fetchText and
 * playbackHeaders drop Cookie and Authorization when the target URL is on another origin.
 */
package com.caldeza.fihappkolchi.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @noinspection unused
 */
public final class ServerConfig {
    public static final String ENDPOINT = "https://config.example/list.json";
    /**
     * Assigned only after a parse succeeds, so a failed refresh leaves the previous snapshot in
     * place.
     */
    private static ServerConfig current;
    /**
     * Keyed by prefixed id such as "channels-3", unmodifiable, and kept in file order.
     */
    private final Map<String, Entry> entries;

    private ServerConfig(Map<String, Entry> entries) {
        this.entries = entries;
    }

    public static boolean known(String id) {
        // Accepts only these two prefixes followed by a positive number with no leading zero:
        // "events-12" passes, while "events-0" and "sports-1" fail.
        return id != null && id.matches("(?:channels|events)-[1-9][0-9]*");
    }

    public static boolean loaded() {
        return current != null;
    }

    public static Entry get(String id) {
        return current == null ? null : current.entries.get(id);
    }

    public static boolean enabled(String id) {
        Entry entry = get(id);
        return entry != null && entry.enabled;
    }

    public static String name(String id) {
        // Returns a generic label when the id is unknown or nothing has been loaded yet.
        return get(id) == null ? "Server" : get(id).name;
    }

    public static List<String> ids(String category) {
        List<String> result = new ArrayList<>();
        if (current == null)
            return result;
        // Disabled entries are left out, so a category whose servers are all disabled yields an
        // empty list.
        for (Entry entry : current.entries.values())
            if (entry.id.startsWith(category + "-") && entry.enabled)
                result.add(entry.id);
        // Sorts by display position, and List.sort is stable, so equal positions keep map order;
        // positions 3 then 1 put the second entry first.
        result.sort((left, right) -> Integer.compare(get(left).position, get(right).position));
        return result;
    }

    /**
     * Both the "channels" and "sports" arrays are required, and getJSONArray throws if either is
     * missing; entries from "sports" get the "events" prefix so their ids pass known().
     */
    public static ServerConfig parse(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        Map<String, Entry> entries = new LinkedHashMap<>();
        for (String group : new String[]{"channels", "sports"}) {
            JSONArray array = root.getJSONArray(group);
            for (int i = 0; i < array.length(); i++) {
                // A null is tolerated only in the last slot; a null anywhere else makes
                // getJSONObject throw, and the whole parse fails.
                if (i == array.length() - 1 && array.isNull(i))
                    continue;
                // The one-based array index becomes the position for entries without
                // display_order.
                Entry entry = new Entry(group.equals("sports") ? "events" : group, array.getJSONObject(i), i + 1);
                // A repeated id rejects the configuration instead of letting the later entry
                // replace the earlier one.
                if (entries.put(entry.id, entry) != null)
                    throw new JSONException("Duplicate server ID");
            }
        }
        return new ServerConfig(Collections.unmodifiableMap(entries));
    }

    /**
     * The network body wins. On a network or parse failure, the body last cached under the
     * endpoint key is parsed instead, and the listener gets onError only when that also fails.
     */
    public static void fetch(Activity activity, DataFetcher.DataListener listener) {
        SharedPreferences cache = activity.getSharedPreferences("server_config", Context.MODE_PRIVATE);
        Response.ErrorListener errorListener = error -> {
            try {
                // An absent or unparsable cached body ends in the catch, and current is left as it
                // was.
                current = parse(cache.getString(ENDPOINT, ""));
            } catch (Exception ignored) {
                listener.onError("Unable to load server configuration");
                return;
            }
            listener.onSuccess();
        };
        StringRequest request = new TextRequest(ENDPOINT, body -> {
            try {
                current = parse(body);
                // The body is cached only after it parses, so the fallback copy was valid when it
                // was stored.
                cache.edit().putString(ENDPOINT, body).apply();
            } catch (Exception exception) {
                // A bad server body goes through the same cache fallback as a network failure.
                errorListener.onErrorResponse(new VolleyError(exception));
                return;
            }
            listener.onSuccess();
        }, errorListener);
        // Tagging with the activity lets the queue cancel these requests by that tag.
        request.setTag(activity);
        // Volley's HTTP cache is bypassed, so the SharedPreferences copy is the only stored
        // configuration.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        DataFetcher.requests(activity).add(request);
    }

    /**
     * Reports an unknown or disabled id through the error listener instead of throwing, so the
     * caller only has to return when this yields false.
     */
    public static boolean allow(String id, Response.ErrorListener errorListener) {
        if (enabled(id))
            return true;
        errorListener.onErrorResponse(new VolleyError("This server is disabled"));
        return false;
    }

    /**
     * Throwing counterpart of allow, used where an enabled entry is a precondition.
     */
    private static Entry requireEntry(String id) {
        Entry entry = get(id);
        if (entry == null || !entry.enabled)
            throw new IllegalStateException("Server is unavailable: " + id);
        return entry;
    }

    public static String apiUrl(String id, String path) {
        Entry entry = requireEntry(id);
        if (path.isEmpty())
            return entry.address;
        // Rejects paths that do not start with a single slash, and any path that contains a
        // fragment.
        if (!path.startsWith("/") || path.startsWith("//") || path.contains("#"))
            throw new IllegalArgumentException("Expected relative API path");
        return origin(entry.address) + path;
    }

    public static Map<String, String> apiHeaders(Activity activity, String id) {
        return requireEntry(id).apiHeaders(WebSettings.getDefaultUserAgent(activity));
    }

    public static void fetchText(Activity activity, String id, String url,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        if (!allow(id, errorListener))
            return;
        // apiHeaders builds a new map on every call, so the removals below affect only this
        // request.
        Map<String, String> headers = apiHeaders(activity, id);
        // Credentials from the configuration are kept only when url shares the origin of the
        // entry's api_url.
        if (!origin(url).equalsIgnoreCase(origin(get(id).address))) {
            headers.remove("Cookie");
            headers.remove("Authorization");
        }
        StringRequest request = new TextRequest(url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        request.setTag(activity);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        DataFetcher.requests(activity).add(request);
    }

    /**
     * The path is resolved by apiUrl, so an illegal path throws IllegalArgumentException to the
     * caller. A body that is not a JSON object is reported through errorListener.
     */
    public static void fetchObject(Activity activity, String id, String path,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Checked before apiUrl so that a disabled id reaches the listener instead of the
        // IllegalStateException that requireEntry would throw.
        if (!allow(id, errorListener))
            return;
        fetchText(activity, id, apiUrl(id, path), body -> {
            try {
                listener.onResponse(new JSONObject(body));
            } catch (JSONException exception) {
                errorListener.onErrorResponse(new VolleyError(exception));
            }
        }, errorListener);
    }

    public static String origin(String value) {
        HttpUrl url = HttpUrl.parse(value);
        // Setting the path to "/" and then trimming the trailing slash removes the path
        // completely.
        return url == null ? "" : url.newBuilder().encodedPath("/").query(null).fragment(null).build()
                .toString().replaceAll("/$", "");
    }

    /**
     * Decodes the body with the charset named in Content-Type, or UTF-8 when none is given.
     */
    private static class TextRequest extends StringRequest {
        TextRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                return Response.success(new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "UTF-8")),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException error) {
                // An unsupported charset name becomes a ParseError delivered to the error
                // listener.
                return Response.error(new ParseError(error));
            }
        }
    }

    /**
     * One validated server definition. Any invalid field throws JSONException, which fails the
     * whole configuration.
     */
    public static final class Entry {
        public final String id, name, address, origin, referer, extractorLinkDaddy, extractMethod;
        public final boolean enabled, sourceHeaders;
        public final int position;
        private final Map<String, String> configuredHeaders;

        private Entry(String group, JSONObject value, int order) throws JSONException {
            id = group + "-" + value.getString("id");
            if (!known(id))
                throw new JSONException("Invalid server ID");
            name = value.getString("name").trim();
            if (name.isEmpty())
                throw new JSONException("Missing server name");
            // enabled may be absent (meaning enabled), a boolean, or the number 0 or 1; text such
            // as "true", or 2, is rejected.
            Object enabledValue = value.opt("enabled");
            if (enabledValue != null && !(enabledValue instanceof Boolean) &&
                    !(enabledValue instanceof Number number &&
                            (number.doubleValue() == 0 || number.doubleValue() == 1)))
                throw new JSONException("Invalid enabled flag");
            enabled = enabledValue == null || Boolean.TRUE.equals(enabledValue) ||
                    enabledValue instanceof Number number && number.intValue() == 1;
            // display_order must be a whole number from 1 to Integer.MAX_VALUE: 4.0 becomes 4,
            // while 2.5 or 0 is rejected.
            double displayOrder = value.has("display_order") ? value.getDouble("display_order") : order;
            if (displayOrder < 1 || displayOrder > Integer.MAX_VALUE || displayOrder != Math.floor(displayOrder))
                throw new JSONException("Invalid display order");
            position = (int) displayOrder;
            // api_url is required and validated only for enabled entries; disabled entries keep an
            // empty address.
            address = enabled ? value.getString("api_url").trim() : "";
            if (enabled && !ServerOneApi.validEmbed(address))
                throw new JSONException("Invalid API URL");
            // An explicit origin wins; otherwise it is derived from api_url. referer and
            // extractorLinkDaddy default to that origin plus a slash.
            origin = value.optString("origin", ServerConfig.origin(address));
            referer = value.optString("referer", origin.isEmpty() ? "" : origin + "/");
            extractorLinkDaddy = value.optString("extractor_link_daddy", origin.isEmpty() ? "" : origin + "/");
            extractMethod = value.optString("extract_method", "devtools");
            // The text "api" switches the entry to headers supplied per source; otherwise headers
            // must be a JSON object or absent.
            sourceHeaders = "api".equals(value.opt("headers"));
            Object headersValue = value.opt("headers");
            if (headersValue != null && !sourceHeaders && !(headersValue instanceof JSONObject))
                throw new JSONException("Invalid headers");
            try {
                // In "api" mode optJSONObject finds no object, so the configured set is empty.
                // Validation errors are rethrown as JSONException so parse reports one exception
                // type.
                configuredHeaders = headers(value.optJSONObject("headers"));
            } catch (IllegalArgumentException error) {
                throw new JSONException(error.getMessage());
            }
            // Each non-empty origin-like field must be an https URL without user info and made
            // only of printable ASCII, so it can be sent as a header value.
            for (String field : new String[]{origin, referer, extractorLinkDaddy})
                if (!field.isEmpty() && (!ServerOneApi.validEmbed(field) || !field.matches("[\\x20-\\x7E]*")))
                    throw new JSONException("Invalid origin/referer");
        }

        /**
         * Builds a new map on every call. Outside "api" mode, configured headers go in first and
         * Origin and Referer then override them; in "api" mode only User-Agent is set. A
         * configured User-Agent is kept, otherwise the passed one is added.
         */
        public Map<String, String> apiHeaders(String userAgent) {
            Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (!sourceHeaders) {
                result.putAll(configuredHeaders);
                if (!origin.isEmpty())
                    result.put("Origin", origin);
                if (!referer.isEmpty())
                    result.put("Referer", referer);
            }
            if (!result.containsKey("User-Agent"))
                result.put("User-Agent", userAgent);
            return result;
        }

        /**
         * Starts from the configured headers (skipped in "api" mode), then adds the source's
         * headers, which override names matching in any letter case. Invalid source headers throw
         * IllegalArgumentException from headers().
         */
        public Map<String, String> webHeaders(String address, JSONObject sourceHeaders, String userAgent) {
            Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (!this.sourceHeaders)
                result.putAll(configuredHeaders);
            result.putAll(headers(sourceHeaders));
            if (!result.containsKey("User-Agent"))
                result.put("User-Agent", userAgent);
            return result;
        }

        public Map<String, String> playbackHeaders(String mediaUrl, String address, JSONObject sourceHeaders, String userAgent) {
            Map<String, String> result = webHeaders(mediaUrl, sourceHeaders, userAgent);
            if (!ServerConfig.origin(mediaUrl).equalsIgnoreCase(ServerConfig.origin(address))) {
                result.remove("Cookie");
                result.remove("Authorization");
            }
            return result;
        }
    }

    /**
     * Connection and framing header names, plus Range, compared case-insensitively; headers()
     * drops them.
     */
    public static boolean transport(String name) {
        return Arrays.asList("host", "connection", "content-length", "transfer-encoding", "range", "keep-alive", "te",
                        "trailer", "upgrade", "proxy-authorization", "proxy-connection")
                .contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Converts a JSON object of string values into a case-insensitive map; null gives an empty
     * map.
     */
    public static Map<String, String> headers(JSONObject value) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (value == null)
            return result;
        for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object field = value.opt(key);
            // Names must use HTTP token characters and values printable ASCII. A non-string value,
            // or two names that differ only in case such as "Accept" and "accept", rejects the
            // whole object.
            if (!key.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+") || !(field instanceof String text) || !text.matches("[\\x20-\\x7E]*") || result.containsKey(key))
                throw new IllegalArgumentException("Invalid playback header");
            // Transport headers pass validation but are left out of the result.
            if (!transport(key))
                result.put(key, text);
        }
        return result;
    }
}
