/*
 * Turns a play.damitv.st HLS player address into a tokenized playlist address with its request
 * headers. resolve checks the player shape and fetches a short-lived token from the hls-token
 * endpoint. It then builds the playlist address from the channel id, token and expiry, and
 * downloads that playlist to validate it before returning. All network work and cancellation go
 * through one AggregatorHttp instance.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Resolves DamiTV channel players through their first-party HLS token boundary. */
public final class DamiTvStreamResolver {
    public static final String ORIGIN = "https://damitv.st";
    private static final String PLAYER_ORIGIN = "https://play.damitv.st";

    private final AggregatorHttp http = new AggregatorHttp();

    public Result resolve(String playerUrl, Map<String, String> sourceHeaders) throws IOException {
        http.timeout();
        if (!isPlayerPageUrl(playerUrl)) throw new IOException("Invalid DamiTV channel player");
        Map<String, String> headers = requestHeaders(playerUrl, sourceHeaders);
        String tokenResponse = http.get(PLAYER_ORIGIN + "/papi/hls-token", headers);
        String manifest = tokenizedManifest(playerUrl, tokenResponse);
        StreamTpStreamResolver.validateManifest(http.get(manifest, headers));
        return new Result(manifest, headers);
    }

    public void cancel() {
        http.cancel();
    }

    public static String playerUrlForId(String id) {
        return (id == null || !id.matches("[a-f0-9]{10}"))
                ? "" : PLAYER_ORIGIN + "/player/hls/?url=%2Fc%2F" + id + ".m3u8";
    }

    static String tokenizedManifest(String playerUrl, String response) throws IOException {
        if (!isPlayerPageUrl(playerUrl) || response == null || response.length() > 8192) {
            throw new IOException("Invalid DamiTV token response");
        }
        try {
            JSONObject json = new JSONObject(response);
            Object token = json.opt("tk");
            Object expiry = json.opt("e");
            if (!(token instanceof String)
                    || !((String) token).matches("[A-Za-z0-9_-]{16,128}")
                    || !(expiry instanceof Number)
                    || !expiry.toString().matches("[1-9][0-9]{9,12}")) {
                throw new IOException("Invalid DamiTV playlist token");
            }
            URI source = new URI(playerUrl);
            // isPlayerPageUrl has fixed the query as url=%2Fc%2F followed by ten hex characters,
            // so characters 11 to 20 are exactly the channel id.
            String id = source.getRawQuery().substring(11, 21);
            // The result has the shape isManifestUrl accepts, because the token and expiry were
            // checked against the same patterns.
            return PLAYER_ORIGIN + "/c/" + id + ".m3u8?tk=" + token
                    + "&e=" + expiry;
        } catch (JSONException | URISyntaxException e) {
            throw new IOException("Invalid DamiTV token response");
        }
    }

    static Map<String, String> requestHeaders(String playerUrl, Map<String, String> supplied)
            throws IOException {
        if (!isPlayerPageUrl(playerUrl)) throw new IOException("Invalid DamiTV channel player");
        Map<String, String> headers =
                OnDemandStreamResolver.mediaHeaders(PLAYER_ORIGIN + "/", supplied);
        // Replaces whatever Referer came back from mediaHeaders with the full player address.
        headers.put("Referer", playerUrl);
        return headers;
    }

    public static boolean isPlayerPageUrl(String value) {
        URI uri = safeUrl(value);
        return uri != null
                && "play.damitv.st".equalsIgnoreCase(uri.getHost())
                && "/player/hls/".equals(uri.getRawPath())
                && uri.getRawQuery() != null
                && uri.getRawQuery().matches("url=%2Fc%2F[a-f0-9]{10}\\.m3u8");
    }

    public static boolean isManifestUrl(String value) {
        URI uri = safeUrl(value);
        return uri != null && "play.damitv.st".equalsIgnoreCase(uri.getHost())
                && uri.getRawPath().matches("/c/[a-f0-9]{10}\\.m3u8")
                && uri.getRawQuery() != null
                && uri.getRawQuery().matches("tk=[A-Za-z0-9_-]{16,128}&e=[1-9][0-9]{9,12}");
    }

    /**
     * Any query is allowed here, unlike in the player and manifest checks.
     */
    public static boolean isCatalogUrl(String value) {
        URI uri = safeUrl(value);
        return uri != null && "damitv.st".equalsIgnoreCase(uri.getHost())
                && "/papi/tv-list".equals(uri.getRawPath());
    }

    /**
     * Returns null instead of throwing, so the predicates above simply answer false for bad input.
     */
    private static URI safeUrl(String value) {
        try {
            if (value == null || value.length() > 8192) return null;
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null) return null;
            if (uri.getPort() != -1 && uri.getPort() != 443) return null;
            return uri;
        } catch (Exception e) { return null; }
    }

    public static final class Result {
        private final String url;
        private final Map<String, String> headers;

        Result(String url, Map<String, String> headers) {
            this.url = url;
            // Copied and wrapped read-only, so later changes to the caller's map do not affect the
            // result.
            this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }

        public String getUrl() { return url; }
        public Map<String, String> getHeaders() { return headers; }
    }
}
