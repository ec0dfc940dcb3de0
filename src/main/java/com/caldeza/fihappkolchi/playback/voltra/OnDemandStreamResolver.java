package com.caldeza.fihappkolchi.playback.voltra;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves DaddyLive OnDemand wrappers to their HLS playlist.
 */
public final class OnDemandStreamResolver {
    public static final String DEFAULT_DADDY_BASE_URL = "https://thedaddy.li/";
    private static final int MAX_PAGE = 1 << 20;
    private static final String USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36";
    private static final Pattern FRAME = Pattern.compile(
        "<iframe\\b[^>]{0,4096}\\bsrc\\s*=\\s*(['\"])([^'\"]{1,2048})\\1",
        Pattern.CASE_INSENSITIVE
    );
    private static final Pattern BUTTON = Pattern.compile(
        "<button\\b([^>]{0,4096})>([\\s\\S]{0,512}?)</button\\s*>",
        Pattern.CASE_INSENSITIVE
    );
    private static final Pattern ATTRIBUTE = Pattern.compile(
        "([A-Za-z][A-Za-z0-9_-]*)\\s*=\\s*"
            + "(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))"
    );
    private static final Pattern IGNORED = Pattern.compile(
        "<!--.*?-->|<(?:script|style)\\b[^>]*>.*?</(?:script|style)\\s*>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    private static final String[] PLAYER_ROUTES = {
        "stream", "cast", "watch", "plus", "casting", "player", "hub"
    };
    private static final Pattern SOURCE = Pattern.compile(
        "\\bconst\\s+SRC\\s*=\\s*(['\"])(https://[^'\"]{1,4096})\\1\\s*;"
    );
    private final ConnectionOpener opener;

    private final String daddyBaseUrl;

    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private volatile TimStreamResolver timResolver;
    private volatile OnDemandAlternateResolver alternateResolver;
    private long deadline;

    public OnDemandStreamResolver() {
        this(DEFAULT_DADDY_BASE_URL);
    }

    public OnDemandStreamResolver(String daddyBaseUrl) {
        this(
            daddyBaseUrl,
            uri -> (HttpURLConnection) uri.toURL().openConnection()
        );
    }

    OnDemandStreamResolver(ConnectionOpener opener) {
        this(DEFAULT_DADDY_BASE_URL, opener);
    }

    OnDemandStreamResolver(
        String daddyBaseUrl,
        ConnectionOpener opener
    ) {
        this.daddyBaseUrl = daddyBaseUrl;
        this.opener = opener;
    }

    public Result resolve(String entryUrl, Map<String, String> headers) throws IOException {
        return resolveAll(entryUrl, headers, 1).get(0);
    }

    public List<Result> resolveAll(
        String entryUrl,
        Map<String, String> headers
    ) throws IOException {
        return resolveAll(entryUrl, headers, 7);
    }

    private List<Result> resolveAll(
        String entryUrl,
        Map<String, String> headers,
        int wanted
    ) throws IOException {
        checkCancelled();
        if (!isPlayableEntryUrl(entryUrl, daddyBaseUrl)) {
            throw new IOException("Unsupported OnDemand channel URL");
        }
        long requestDeadline = System.nanoTime()
            + TimeUnit.SECONDS.toNanos(35);
        deadline = requestDeadline;
        CookieManager cookies = new CookieManager(
            null,
            CookiePolicy.ACCEPT_ORIGINAL_SERVER
        );
        List<PlayerOption> players = discoverPlayers(
            entryUrl,
            headers,
            cookies
        );
        LinkedHashMap<String, Result> resolved = new LinkedHashMap<>();
        IOException failure = null;
        for (PlayerOption player : players) {
            checkCancelled();
            if (System.nanoTime() >= requestDeadline) {
                break;
            }
            deadline = Math.min(
                requestDeadline,
                System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            );
            try {
                String candidatePlayerUrl =
                    player.getPlayerUrl();
                String streamUrl;
                Map<String, String> playbackHeaders;
                if (isPlayerPageUrl(candidatePlayerUrl)) {
                    String playerUrl = candidatePlayerUrl;
                    String page = get(
                        playerUrl,
                        navigationHeaders(
                            player.getUrl(),
                            headers,
                            daddyBaseUrl
                        ),
                        cookies,
                        MAX_PAGE
                    );
                    String source = parseSource(playerUrl, page);
                    playbackHeaders = mediaHeaders(
                        playerUrl,
                        headers
                    );
                    String tokenBody = get(
                        tokenUrl(source),
                        playbackHeaders,
                        cookies,
                        8 * 1024
                    );
                    Token token = parseToken(tokenBody);
                    streamUrl = withToken(source, token.value);
                    StreamTpStreamResolver.validateManifest(get(
                        streamUrl,
                        playbackHeaders,
                        cookies,
                        64 * 1024
                    ));
                } else if (Live24StreamResolver.isTimPlayerUrl(
                        candidatePlayerUrl
                    )) {
                    TimStreamResolver resolver =
                        timResolver = new TimStreamResolver();
                    checkCancelled();
                    playbackHeaders =
                        Live24StreamResolver.playerHeaders(
                            candidatePlayerUrl,
                            headers
                        );
                    streamUrl = resolver.resolve(
                        candidatePlayerUrl,
                        playbackHeaders,
                        deadline
                    );
                    StreamTpStreamResolver.validateManifest(get(
                        streamUrl,
                        playbackHeaders,
                        cookies,
                        64 * 1024
                    ));
                } else if (
                    OnDemandAlternateResolver.isPlayerUrl(
                        candidatePlayerUrl
                    )
                ) {
                    OnDemandAlternateResolver resolver =
                        alternateResolver =
                            new OnDemandAlternateResolver();
                    checkCancelled();
                    OnDemandAlternateResolver.Result result =
                        resolver.resolve(
                            candidatePlayerUrl,
                            headers,
                            deadline
                        );
                    streamUrl = result.getUrl();
                    playbackHeaders = result.getHeaders();
                } else {
                    continue;
                }
                resolved.putIfAbsent(
                    streamUrl,
                    new Result(
                        player.getLabel(),
                        player.getUrl(),
                        streamUrl,
                        playbackHeaders
                    )
                );
                if (resolved.size() >= wanted) {
                    break;
                }
            } catch (Exception e) {
                checkCancelled();
                failure = new IOException("OnDemand " + player.getLabel()
                    + " unavailable (" + e.getClass().getSimpleName() + ")");
                // Try the next option.
            } finally {
                timResolver = null;
                alternateResolver = null;
                deadline = requestDeadline;
            }
        }
        checkCancelled();
        if (resolved.isEmpty()) {
            throw failure == null
                ? new IOException("No playable OnDemand player is available")
                : failure;
        }
        return new ArrayList<>(resolved.values());
    }

    public List<PlayerOption> discoverPlayers(
        String entryUrl,
        Map<String, String> headers
    ) throws IOException {
        checkCancelled();
        if (!isPlayableEntryUrl(entryUrl, daddyBaseUrl)) {
            throw new IOException("Unsupported OnDemand channel URL");
        }
        deadline = System.nanoTime()
            + TimeUnit.SECONDS.toNanos(25);
        return discoverPlayers(
            entryUrl,
            headers,
            new CookieManager(
                null,
                CookiePolicy.ACCEPT_ORIGINAL_SERVER
            )
        );
    }

    private List<PlayerOption> discoverPlayers(
        String entryUrl,
        Map<String, String> headers,
        CookieManager cookies
    ) throws IOException {
        List<PlayerOption> wrappers = isWrapperUrl(entryUrl, daddyBaseUrl)
            ? Collections.singletonList(new PlayerOption(
                wrapperLabel(entryUrl),
                entryUrl,
                ""
            ))
            : playersFromPage(
                entryUrl,
                get(
                    entryUrl,
                    navigationHeaders(
                        entryUrl,
                        headers,
                        daddyBaseUrl
                    ),
                    cookies,
                    MAX_PAGE
                ),
                daddyBaseUrl
            );
        LinkedHashMap<String, PlayerOption> resolved =
            new LinkedHashMap<>();
        IOException failure = null;
        long requestDeadline = deadline;
        for (PlayerOption wrapper : wrappers) {
            checkCancelled();
            if (System.nanoTime() >= requestDeadline) {
                break;
            }
            deadline = Math.min(
                requestDeadline,
                System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
            );
            try {
                String frameUrl = wrapper.getUrl();
                for (int depth = 0; depth < 3; depth++) {
                    if (
                        !isNestedPlayerUrl(frameUrl)
                    ) {
                        frameUrl = nextFrame(
                            frameUrl,
                            get(
                                frameUrl,
                                navigationHeaders(
                                    entryUrl,
                                    headers,
                                    daddyBaseUrl
                                ),
                                cookies,
                                MAX_PAGE
                            ),
                            daddyBaseUrl
                        );
                        if (
                            (
                                isWrapperUrl(
                                    frameUrl,
                                    daddyBaseUrl
                                ) || isPlayerPageUrl(
                                    frameUrl
                                )
                            ) && !channelId(entryUrl).equals(
                                channelId(frameUrl)
                            )
                        ) {
                            throw new IOException(
                                "OnDemand channel frame changed identity"
                            );
                        }
                        continue;
                    }
                    resolved.putIfAbsent(
                        frameUrl,
                        new PlayerOption(
                            wrapper.getLabel(),
                            wrapper.getUrl(),
                            frameUrl
                        )
                    );
                    break;
                }
            } catch (IOException e) {
                checkCancelled();
                // A mirror without a player frame must not hide others.
                failure = new IOException("OnDemand " + wrapper.getLabel()
                    + " discovery failed");
            } finally {
                deadline = requestDeadline;
            }
        }
        checkCancelled();
        if (resolved.isEmpty()) {
            throw failure == null
                ? new IOException("OnDemand player frame is missing")
                : failure;
        }
        return new ArrayList<>(resolved.values());
    }

    /**
     * Cancels an in-flight extraction and closes its active HTTP request.
     */
    public void cancel() {
        cancelled = true;
        HttpConnectionCleanup.cancel(connection);
        TimStreamResolver resolver = timResolver;
        if (resolver != null) {
            resolver.cancel();
        }
        OnDemandAlternateResolver alternate =
            alternateResolver;
        if (alternate != null) {
            alternate.cancel();
        }
    }

    private void checkCancelled() throws InterruptedIOException {
        if (
            cancelled ||
                Thread.currentThread().isInterrupted()
        ) {
            throw new InterruptedIOException(
                "OnDemand extraction cancelled"
            );
        }
    }

    private int timeout() throws IOException {
        checkCancelled();
        long remainingMs = (deadline - System.nanoTime())
            / 1_000_000L;
        if (remainingMs <= 0) {
            throw new InterruptedIOException(
                "OnDemand extraction timed out"
            );
        }
        return (int) Math.min(8_000L, remainingMs);
    }

    private String get(
        String url,
        Map<String, String> headers,
        CookieManager cookies,
        int maxBytes
    ) throws IOException {
        URI original = https(url);
        URI current = original;
        for (int redirect = 0; redirect <= 3; redirect++) {
            checkCancelled();
            if (!original.getAuthority().equalsIgnoreCase(
                current.getAuthority()
            )) {
                throw new IOException("Unsupported OnDemand redirect");
            }
            HttpURLConnection currentConnection = opener.open(current);
            connection = currentConnection;
            try {
                currentConnection.setConnectTimeout(timeout());
                currentConnection.setReadTimeout(timeout());
                currentConnection.setUseCaches(false);
                currentConnection.setInstanceFollowRedirects(false);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    currentConnection.setRequestProperty(
                        header.getKey(),
                        header.getValue()
                    );
                }
                boolean gzipAllowed = maxBytes == MAX_PAGE;
                if (gzipAllowed) {
                    currentConnection.setRequestProperty(
                        "Accept-Encoding", "gzip"
                    );
                }
                for (Map.Entry<String, List<String>> cookie
                    : cookies.get(current, Collections.emptyMap()).entrySet()) {
                    if ("Cookie".equalsIgnoreCase(cookie.getKey())) {
                        currentConnection.setRequestProperty(
                            "Cookie",
                            String.join("; ", cookie.getValue())
                        );
                    }
                }
                int status = currentConnection.getResponseCode();
                cookies.put(
                    current,
                    currentConnection.getHeaderFields()
                );
                if (
                    status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307
                        || status == 308
                ) {
                    String location = currentConnection.getHeaderField("Location");
                    if (location == null || redirect == 3) {
                        throw new IOException("Invalid OnDemand redirect");
                    }
                    current = https(current.resolve(location).toString());
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("OnDemand returned HTTP " + status);
                }
                InputStream raw = currentConnection.getInputStream();
                try (
                    InputStream body = gzipAllowed && "gzip".equalsIgnoreCase(
                        currentConnection.getContentEncoding()
                    ) ? new GZIPInputStream(raw) : raw;
                    ByteArrayOutputStream output = new ByteArrayOutputStream()
                ) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while (true) {
                        // Bound each read by the remaining deadline.
                        currentConnection.setReadTimeout(timeout());
                        read = body.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        if (read > maxBytes - output.size()) {
                            throw new IOException("OnDemand response is too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    return new String(
                        output.toByteArray(),
                        StandardCharsets.UTF_8
                    );
                }
            } finally {
                currentConnection.disconnect();
                connection = null;
            }
        }
        throw new IOException("Too many OnDemand redirects");
    }

    /**
     * Finds the first supported frame target in a DaddyLive page.
     */
    static String nextFrame(
        String wrapperUrl,
        String page
    ) throws IOException {
        return nextFrame(
            wrapperUrl,
            page,
            DEFAULT_DADDY_BASE_URL
        );
    }

    static String nextFrame(
        String wrapperUrl,
        String page,
        String daddyBaseUrl
    ) throws IOException {
        if (page == null || page.length() > MAX_PAGE) {
            throw new IOException("Invalid OnDemand page");
        }
        Matcher frame = FRAME.matcher(
            IGNORED.matcher(page).replaceAll("")
        );
        while (frame.find()) {
            try {
                String candidate = https(wrapperUrl)
                    .resolve(frame.group(2).replace("&amp;", "&"))
                    .toString();
                if (isWrapperUrl(
                    candidate,
                    daddyBaseUrl
                ) || isNestedPlayerUrl(candidate)) {
                    return candidate;
                }
            } catch (IOException | IllegalArgumentException ignored) {
                // Skip frames that cannot be resolved.
            }
        }
        throw new IOException("OnDemand player frame is missing");
    }

    /**
     * Discovers the player buttons on a DaddyLive watch page.
     */
    static List<PlayerOption> playersFromPage(
        String entryUrl,
        String page
    ) throws IOException {
        return playersFromPage(
            entryUrl,
            page,
            DEFAULT_DADDY_BASE_URL
        );
    }

    static List<PlayerOption> playersFromPage(
        String entryUrl,
        String page,
        String daddyBaseUrl
    ) throws IOException {
        if (
            !isEntryUrl(entryUrl, daddyBaseUrl)
                || page == null
                || page.length() > MAX_PAGE
        ) {
            throw new IOException("Invalid OnDemand watch page");
        }
        LinkedHashMap<String, PlayerOption> resolved =
            new LinkedHashMap<>();
        Matcher button = BUTTON.matcher(
            IGNORED.matcher(page).replaceAll("")
        );
        while (button.find() && resolved.size() < 7) {
            LinkedHashMap<String, String> attributes =
                new LinkedHashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(button.group(1));
            while (attribute.find()) {
                String name = attribute.group(1)
                    .toLowerCase(Locale.ROOT);
                String value = attribute.group(2);
                if (value == null) {
                    value = attribute.group(3);
                }
                if (value == null) {
                    value = attribute.group(4);
                }
                attributes.put(name, value);
            }
            String classes = " " + attributes
                .getOrDefault("class", "")
                .trim()
                .replaceAll("\\s+", " ") + " ";
            if (!classes.contains(" player-btn ")) {
                continue;
            }
            try {
                String wrapper = https(entryUrl)
                    .resolve(attributes.getOrDefault("data-url", "")
                        .replace("&amp;", "&"))
                    .toString();
                if (isWrapperUrl(
                    wrapper,
                    daddyBaseUrl
                )
                    && channelId(entryUrl)
                        .equals(channelId(wrapper))) {
                    resolved.putIfAbsent(
                        wrapper,
                        new PlayerOption(
                            wrapperLabel(wrapper),
                            wrapper,
                            ""
                        )
                    );
                }
            } catch (IOException | IllegalArgumentException ignored) {
                // Ignore malformed provider buttons.
            }
        }
        if (resolved.isEmpty()) {
            String wrapper = nextFrame(
                entryUrl,
                page,
                daddyBaseUrl
            );
            if (
                !isWrapperUrl(
                    wrapper,
                    daddyBaseUrl
                )
                    || !channelId(entryUrl)
                        .equals(channelId(wrapper))
            ) {
                throw new IOException(
                    "OnDemand player buttons are missing"
                );
            }
            resolved.put(
                wrapper,
                new PlayerOption(
                    wrapperLabel(wrapper),
                    wrapper,
                    ""
                )
            );
        }
        return new ArrayList<>(resolved.values());
    }

    private static String wrapperLabel(
        String url
    ) throws IOException {
        String route = https(url).getRawPath()
            .split("/")[1];
        for (int index = 0; index < PLAYER_ROUTES.length; index++) {
            if (PLAYER_ROUTES[index].equals(route)) {
                return "Player " + (index + 1);
            }
        }
        throw new IOException("Unsupported OnDemand player");
    }

    private static boolean isNestedPlayerUrl(String url) {
        if (isSupportedPlayerUrl(url)) {
            return true;
        }
        try {
            URI uri = https(url);
            if (uri.getRawQuery() != null) {
                return false;
            }
            if (
                "tossequip.net".equalsIgnoreCase(
                    uri.getHost()
                ) &&
                    uri.getRawPath().matches(
                        "/e/[A-Za-z0-9]{1,64}"
                    )
            ) {
                return true;
            }
            return "matchora.to".equalsIgnoreCase(
                uri.getHost()
            ) &&
                uri.getRawPath().matches(
                    "/embed/channel/[0-9]{1,12}"
                );
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean isSupportedPlayerUrl(
        String url
    ) {
        return isPlayerPageUrl(url)
            || Live24StreamResolver.isTimPlayerUrl(url)
            || OnDemandAlternateResolver.isPlayerUrl(url);
    }

    public static Map<String, String> navigationHeaders(
        String entryUrl,
        Map<String, String> headers
    ) throws IOException {
        return navigationHeaders(
            entryUrl,
            headers,
            DEFAULT_DADDY_BASE_URL
        );
    }

    public static Map<String, String> navigationHeaders(
        String entryUrl,
        Map<String, String> headers,
        String daddyBaseUrl
    ) throws IOException {
        if (
            !isPlayableEntryUrl(entryUrl, daddyBaseUrl)
        ) {
            throw new IOException("Unsupported OnDemand channel URL");
        }
        return mediaHeaders(entryUrl, headers);
    }

    /**
     * Extracts the HLS source URL from a player page.
     */
    static String parseSource(
        String playerUrl,
        String page
    ) throws IOException {
        if (
            !isPlayerPageUrl(playerUrl)
                || page == null
                || page.length() > MAX_PAGE
        ) {
            throw new IOException("Invalid OnDemand player");
        }
        Matcher match = SOURCE.matcher(page);
        if (!match.find()) {
            throw new IOException("OnDemand HLS source is missing");
        }
        String source = match.group(2);
        if (
            match.find()
                || !isManifestUrl(source)
                || !https(source).getPath().equals(
                    "/premium" + channelId(playerUrl)
                        + "/index.m3u8"
                )
        ) {
            throw new IOException("Invalid OnDemand HLS source");
        }
        return source;
    }

    static Token parseToken(String body) throws IOException {
        if (
            body == null || body.length() > 8 * 1024
        ) {
            throw new IOException("Invalid OnDemand token response");
        }
        try {
            JSONObject json = new JSONObject(body);
            String token = json.getString("token");
            int ttl = json.optInt("ttl", 120);
            if (
                !token.matches(
                    "[A-Za-z0-9._~-]{1,4096}"
                ) || ttl < 1 || ttl > 3600
            ) {
                throw new IOException(
                    "Invalid OnDemand playlist token"
                );
            }
            return new Token(
                token,
                TimeUnit.SECONDS.toMillis(ttl)
            );
        } catch (JSONException e) {
            throw new IOException("Invalid OnDemand token response");
        }
    }

    static String tokenUrl(String source) throws IOException {
        if (!isManifestUrl(source)) {
            throw new IOException("Invalid OnDemand manifest");
        }
        URI uri = https(source);
        return "https://" + uri.getHost()
            + "/api/playlist-token?slug="
            + uri.getPath().split("/")[1];
    }

    static String withToken(
        String source,
        String token
    ) throws IOException {
        if (!isManifestUrl(source)) {
            throw new IOException("Invalid OnDemand manifest");
        }
        Uri uri = Uri.parse(source);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        String rawQuery = uri.getEncodedQuery();
        StringBuilder query = new StringBuilder();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&", -1)) {
                String key = Uri.decode(part.split("=", 2)[0]);
                if (
                    !"t".equals(key) && !"_".equals(key)
                        && !part.isEmpty()
                ) {
                    if (query.length() > 0) {
                        query.append('&');
                    }
                    query.append(part);
                }
            }
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append("t=").append(Uri.encode(token));
        return builder.encodedQuery(query.toString())
            .build()
            .toString();
    }

    static Map<String, String> initialHeaders(
        Map<String, String> extras
    ) throws IOException {
        LinkedHashMap<String, String> resolved = new LinkedHashMap<>();
        resolved.put("User-Agent", USER_AGENT);
        resolved.put("Accept", "*/*");
        resolved.put("Origin", "https://daddyliveplayer.st");
        resolved.put("Referer", "https://daddyliveplayer.st/");
        resolved.put("Accept-Encoding", "identity");
        if (extras != null) {
            for (Map.Entry<String, String> header : extras.entrySet()) {
                String name = header.getKey();
                String value = header.getValue();
                if (name == null || value == null || value.trim().isEmpty()) {
                    continue;
                }
                if (
                    value.length() > 8 * 1024
                        || value.indexOf('\r') >= 0
                        || value.indexOf('\n') >= 0
                        || value.indexOf('\0') >= 0
                ) {
                    throw new IOException("Invalid OnDemand request header");
                }
                for (String allowed : new String[] {
                    "User-Agent",
                    "Accept",
                    "Origin",
                    "Referer",
                    "Accept-Language"
                }) {
                    if (allowed.equalsIgnoreCase(name)) {
                        resolved.put(allowed, value);
                    }
                }
            }
        }
        return resolved;
    }

    static Map<String, String> mediaHeaders(
        String playerUrl,
        Map<String, String> extras
    ) throws IOException {
        Map<String, String> resolved =
            initialHeaders(extras);
        String host = https(playerUrl).getHost();
        String origin = "https://" + host;
        resolved.put("Origin", origin);
        resolved.put("Referer", origin + "/");
        return resolved;
    }

    public static String normalizeDaddyBaseUrl(
        String configuredUrl
    ) throws IOException {
        if (
            configuredUrl == null
                || configuredUrl.trim().isEmpty()
        ) {
            return DEFAULT_DADDY_BASE_URL;
        }
        URI uri = https(configuredUrl.trim());
        String path = uri.getRawPath();
        if (
            uri.getRawQuery() != null
                || (
                    path != null && !path.isEmpty()
                        && !"/".equals(path)
                )
        ) {
            throw new IOException(
                "Invalid OnDemand extractor base URL"
            );
        }
        return "https://"
            + uri.getHost().toLowerCase(Locale.ROOT)
            + "/";
    }

    public static boolean isEntryUrl(String url) {
        return isEntryUrl(
            url,
            DEFAULT_DADDY_BASE_URL
        );
    }

    public static boolean isEntryUrl(
        String url,
        String daddyBaseUrl
    ) {
        try {
            URI uri = https(url);
            URI expected = https(
                normalizeDaddyBaseUrl(daddyBaseUrl)
            );
            return expected.getHost().equalsIgnoreCase(
                uri.getHost()
            ) &&
                "/watch.php".equals(uri.getRawPath())
                && !channelId(url).isEmpty();
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean isPlayableEntryUrl(String url) {
        return isPlayableEntryUrl(
            url,
            DEFAULT_DADDY_BASE_URL
        );
    }

    public static boolean isPlayableEntryUrl(
        String url,
        String daddyBaseUrl
    ) {
        return isEntryUrl(url, daddyBaseUrl)
            || isWrapperUrl(url, daddyBaseUrl);
    }

    private static boolean isWrapperUrl(
        String url,
        String daddyBaseUrl
    ) {
        try {
            URI uri = https(url);
            URI expected = https(
                normalizeDaddyBaseUrl(daddyBaseUrl)
            );
            return expected.getHost().equalsIgnoreCase(
                uri.getHost()
            ) &&
                isWrapperPath(uri)
                && uri.getRawQuery() == null;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static boolean isWrapperPath(URI uri) {
        return uri.getRawPath() != null && uri.getRawPath().matches(
            "/(?:stream|cast|watch|plus|casting|player|hub)"
                + "/stream-[0-9]{1,6}\\.php"
        );
    }

    public static boolean isPlayerPageUrl(String url) {
        try {
            URI uri = https(url);
            return "dembed.st".equalsIgnoreCase(uri.getHost()) &&
                "/premiumtv/daddy.php".equals(uri.getRawPath())
                && !channelId(url).isEmpty();
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean isManifestUrl(String url) {
        try {
            URI uri = https(url);
            return "edge.wedd48c.top".equalsIgnoreCase(uri.getHost()) &&
                uri.getRawPath().matches(
                    "/premium[0-9]{1,6}/index\\.m3u8"
                );
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean isSupportedManifestUrl(
        String url
    ) {
        if (
            isManifestUrl(url)
                || OnDemandAlternateResolver
                    .isManifestUrl(url)
        ) {
            return true;
        }
        try {
            URI uri = https(url);
            String host = uri.getHost().toLowerCase(
                Locale.ROOT
            );
            return host.matches(
                "tims-[0-9]+\\.sytes\\.net"
            ) && uri.getRawPath().endsWith(".m3u8");
        } catch (IOException ignored) {
            return false;
        }
    }

    private static String channelId(String value) throws IOException {
        URI uri = https(value);
        if (isWrapperPath(uri) && uri.getRawQuery() == null) {
            return uri.getRawPath()
                .replaceFirst("^/[^/]+/stream-", "")
                .replaceFirst("\\.php$", "");
        }
        String query = uri.getRawQuery();
        if (query == null
            || !query.matches("id=[0-9]{1,6}")
        ) {
            throw new IOException("Invalid OnDemand channel ID");
        }
        return query.substring(3);
    }

    private static URI https(String value) throws IOException {
        try {
            if (value == null || value.length() > 8192) {
                throw new IOException("Invalid OnDemand URL");
            }
            URI uri = new URI(value);
            if (
                !"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
            ) {
                throw new IOException("Invalid OnDemand URL");
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IOException("Invalid OnDemand URL");
        }
    }

    interface ConnectionOpener {
        HttpURLConnection open(URI uri) throws IOException;
    }

    public static final class Result {

        private final String label;
        private final String playerUrl;
        private final String url;
        private final Map<String, String> headers;

        Result(String url, Map<String, String> headers) {
            this("Player 1", "", url, headers);
        }

        Result(
            String label,
            String playerUrl,
            String url,
            Map<String, String> headers
        ) {
            this.label = label;
            this.playerUrl = playerUrl;
            this.url = url;
            this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }

        public String getUrl() {
            return url;
        }

        public String getLabel() {
            return label;
        }

        public String getPlayerUrl() {
            return playerUrl;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    public static final class PlayerOption {

        private final String label;
        private final String url;
        private final String playerUrl;

        PlayerOption(
            String label,
            String url,
            String playerUrl
        ) {
            this.label = label;
            this.url = url;
            this.playerUrl = playerUrl;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        public String getPlayerUrl() {
            return playerUrl;
        }
    }

    static final class Token {

        final String value;
        final long ttlMs;

        Token(String value, long ttlMs) {
            this.value = value;
            this.ttlMs = ttlMs;
        }
    }
}
