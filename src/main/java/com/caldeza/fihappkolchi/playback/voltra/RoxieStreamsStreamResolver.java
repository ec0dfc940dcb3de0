package com.caldeza.fihappkolchi.playback.voltra;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RoxieStreamsStreamResolver {

    public static final class Result {
        private final String label;
        private final String url;
        private final Map<String, String> headers;
        private Result(@NonNull String label, @NonNull String url, @NonNull Map<String, String> headers) {
            this.label = label;
            this.url = url;
            this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }
        @NonNull public String getLabel() { return label; }
        @NonNull public String getUrl() { return url; }
        @NonNull public Map<String, String> getHeaders() { return headers; }
    }

    static final class PlayerPage {
        final String url;
        final String domainsUrl;
        final String fallbackDomain;
        final Map<String, String> streams;

        PlayerPage(String url, String domainsUrl, String fallbackDomain, Map<String, String> streams) {
            this.url = url;
            this.domainsUrl = domainsUrl;
            this.fallbackDomain = fallbackDomain;
            this.streams = streams;
        }
    }

    private static final class Response {
        final URI uri;
        final String body;
        Response(URI uri, String body) { this.uri = uri; this.body = body; }
    }
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36";
    private static final int MAX_PAGE_BYTES = 256 * 1024;
    private static final int MAX_DOMAIN_BYTES = 32 * 1024;
    private static final long TIMEOUT_NANOS = 20_000_000_000L;
    private static final long SECONDARY_CANDIDATE_WAIT_NANOS = 3_000_000_000L;
    private static final Pattern DOMAIN_FILE = Pattern.compile(
            "\\bfetch\\(\\s*(['\"])(domains[A-Za-z0-9_-]{0,64}\\.txt)\\1\\s*\\)");
    private static final Pattern DEFAULT_SUBDOMAIN = Pattern.compile(
            "\\bfunction\\s+getRandomStream\\(\\s*streamPath\\s*,\\s*" +
                    "subdomain\\s*=\\s*(['\"])([A-Za-z0-9-]{1,63})\\1\\s*\\)");
    private static final Pattern STREAM = Pattern.compile(
            "\\bgetRandomStream\\(\\s*(['\"])([^'\"\\r\\n]{1,192})\\1" +
                    "(?:\\s*,\\s*(['\"])([A-Za-z0-9-]{1,63})\\3)?\\s*\\)");
    private static final Pattern FALLBACK = Pattern.compile(
            "https://\\$\\{subdomain\\}\\.([A-Za-z0-9.-]{1,253})/\\$\\{streamPath\\}");

    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    private long deadline;

    @NonNull
    public List<Result> resolveAll(@NonNull String playerUrl,
            @NonNull Map<String, String> baseHeaders)
            throws IOException {
        checkCancelled();
        if (!isPlayerPageUrl(playerUrl)) throw new IOException("Invalid Roxiestreams player URL");
        deadline = System.nanoTime() + TIMEOUT_NANOS;
        CookieManager cookies = new CookieManager(null,
                CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        Response page = get(playerUrl, playerUrl, baseHeaders, cookies,
                MAX_PAGE_BYTES, true);
        PlayerPage parsed = parsePage(page.uri.toString(), page.body);
        String domainList;
        try {
            domainList = get(parsed.url, parsed.domainsUrl, baseHeaders, cookies,
                    MAX_DOMAIN_BYTES, true).body;
        } catch (IOException e) {
            checkCancelled();
            if (parsed.fallbackDomain.isEmpty()) throw e;
            domainList = "";
        }
        List<Result> questionable = candidates(parsed, domainList, baseHeaders);
        Map<String, Result> verified = new LinkedHashMap<>();
        Set<String> streamIds = new LinkedHashSet<>();
        IOException lastFailure = null;
        for (Result candidate : questionable) {
            if (streamIds.contains(candidate.label) || System.nanoTime() >= deadline) continue;
            try {
                Response manifest = get(parsed.url, candidate.url, baseHeaders,
                        cookies, 64 * 1024, false);
                try {
                    StreamTpStreamResolver.validateManifest(manifest.body);
                } catch (IOException e) {
                    throw new IOException("Roxiestreams returned no playable HLS playlist");
                }
                String resolvedUrl = manifest.uri.toString();
                verified.putIfAbsent(resolvedUrl, new Result(candidate.label, resolvedUrl,
                        withSessionCookies(manifest.uri,
                                requestHeaders(parsed.url, resolvedUrl, baseHeaders), cookies)));
                streamIds.add(candidate.label);
                // After the first working stream, only a short grace period remains for the others.
                if (verified.size() == 1) {
                    deadline = Math.min(deadline, System.nanoTime() + SECONDARY_CANDIDATE_WAIT_NANOS);
                }
            } catch (IOException e) {
                lastFailure = e;
                checkCancelled();
            }
        }
        checkCancelled();
        if (verified.isEmpty()) {
            throw lastFailure == null
                    ? new IOException("No playable Roxiestreams stream is available")
                    : lastFailure;
        }
        return new ArrayList<>(verified.values());
    }

    public void cancel() {
        cancelled = true;
        HttpConnectionCleanup.cancel(connection);
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Roxiestreams extraction cancelled");
        }
    }

    private int remainingTimeout() throws IOException {
        checkCancelled();
        long millis = (deadline - System.nanoTime()) / 1_000_000L;
        if (millis <= 0L) throw new SocketTimeoutException("Roxiestreams extraction timed out");
        return (int) Math.min(5_000L, millis);
    }

    @NonNull
    private Response get(@NonNull String pageUrl, @NonNull String value,
            @NonNull Map<String, String> baseHeaders, @NonNull CookieManager cookies,
            int maximumBytes, boolean providerOnly)
            throws IOException {
        URI currentUri = httpsUrl(value);
        for (int redirects = 0; redirects <= 3; redirects++) {
            checkCancelled();
            String current = currentUri.toString();
            if (providerOnly ? !isProviderUrl(current) : !isManifestUrl(current)) {
                throw new IOException("Unsupported Roxiestreams request target");
            }
            HttpURLConnection currentConnection = (HttpURLConnection) currentUri.toURL().openConnection();
            connection = currentConnection;
            try {
                currentConnection.setConnectTimeout(remainingTimeout());
                currentConnection.setReadTimeout(remainingTimeout());
                currentConnection.setUseCaches(false);
                currentConnection.setInstanceFollowRedirects(false);
                for (Map.Entry<String, String> header : withSessionCookies(currentUri,
                        requestHeaders(pageUrl, current, baseHeaders), cookies).entrySet()) {
                    currentConnection.setRequestProperty(header.getKey(), header.getValue());
                }

                int status = currentConnection.getResponseCode();
                cookies.put(currentUri, currentConnection.getHeaderFields());
                if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                        status == HttpURLConnection.HTTP_MOVED_TEMP ||
                        status == HttpURLConnection.HTTP_SEE_OTHER ||
                        status == 307 || status == 308) {
                    String location = currentConnection.getHeaderField("Location");
                    if (location == null || redirects == 3) {
                        throw new IOException("Invalid Roxiestreams redirect");
                    }
                    currentUri = httpsUrl(currentUri.resolve(location).toString());
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Roxiestreams returned HTTP " + status);
                }
                try (InputStream stream = currentConnection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while (true) {
                        currentConnection.setReadTimeout(remainingTimeout());
                        read = stream.read(buffer);
                        if (read == -1) break;
                        if (read > maximumBytes - output.size()) {
                            throw new IOException("Roxiestreams response is too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    checkCancelled();
                    return new Response(currentUri, StandardCharsets.UTF_8.newDecoder()
                            .decode(ByteBuffer.wrap(output.toByteArray())).toString());
                }
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid Roxiestreams redirect");
            } finally {
                currentConnection.disconnect();
                connection = null;
            }
        }
        throw new IOException("Too many Roxiestreams redirects");
    }

    @NonNull
    static PlayerPage parsePage(@NonNull String pageUrl, @NonNull String body)
            throws IOException {
        if (!isPlayerPageUrl(pageUrl) || body == null || body.length() > MAX_PAGE_BYTES ||
                !body.contains("https://${subdomain}.${randomDomain}/${streamPath}")) {
            throw new IOException("Unsupported Roxiestreams player page");
        }
        Matcher domainFile = DOMAIN_FILE.matcher(body);
        if (!domainFile.find()) throw new IOException("Roxiestreams domain list is missing");
        String domainsUrl = httpsUrl(pageUrl).resolve(domainFile.group(2)).toString();
        Matcher defaultMatcher = DEFAULT_SUBDOMAIN.matcher(body);
        String defaultSubdomain = defaultMatcher.find() ? defaultMatcher.group(2) : "";
        Map<String, String> streams = new LinkedHashMap<>();
        Matcher matcher = STREAM.matcher(body);
        while (matcher.find()) {
            String streamPath = matcher.group(2);
            String subdomain = matcher.group(4) == null ? defaultSubdomain : matcher.group(4);
            if (streamPath.matches("[A-Za-z0-9][A-Za-z0-9_/-]{0,160}\\.m3u8") &&
                    subdomain.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) {
                streams.putIfAbsent(subdomain.toLowerCase(Locale.ROOT) + "/" + streamPath,
                        "Stream " + (streams.size() + 1));
                if (streams.size() == 4) break;
            }
        }
        if (streams.isEmpty()) throw new IOException("Roxiestreams stream calls are missing");
        Matcher fallback = FALLBACK.matcher(body);
        String fallbackDomain = fallback.find() && validDomain(fallback.group(1))
                ? fallback.group(1).toLowerCase(Locale.ROOT) : "";
        return new PlayerPage(pageUrl, domainsUrl, fallbackDomain, streams);
    }

    @NonNull
    static List<Result> candidates(@NonNull PlayerPage page, @NonNull String domainList,
            @NonNull Map<String, String> baseHeaders) throws IOException {
        List<String> domains = parseDomains(domainList);
        if (domains.isEmpty() && !page.fallbackDomain.isEmpty()) {
            domains.add(page.fallbackDomain);
        }
        if (domains.isEmpty()) throw new IOException("Roxiestreams domain list is empty");
        List<Result> questionable = new ArrayList<>();
        for (Map.Entry<String, String> stream : page.streams.entrySet()) {
            int separator = stream.getKey().indexOf('/');
            for (String domain : domains) {
                String host = stream.getKey().substring(0, separator) + "." + domain;
                String url = "https://" + host + stream.getKey().substring(separator);
                questionable.add(new Result(stream.getValue(), url,
                        requestHeaders(page.url, url, baseHeaders)));
            }
        }
        return questionable;
    }

    @NonNull
    static List<String> parseDomains(@NonNull String body) throws IOException {
        if (body == null || body.length() > MAX_DOMAIN_BYTES) {
            throw new IOException("Invalid Roxiestreams domain list");
        }
        Set<String> domains = new LinkedHashSet<>();
        for (String line : body.split("\\r?\\n")) {
            String domain = line.trim().toLowerCase(Locale.ROOT);
            if (validDomain(domain)) domains.add(domain);
            if (domains.size() == 3) break;
        }
        return new ArrayList<>(domains);
    }

    @NonNull
    static Map<String, String> requestHeaders(@NonNull String pageUrl, @NonNull String targetUrl,
            @Nullable Map<String, String> baseHeaders) throws IOException {
        if (!isPlayerPageUrl(pageUrl)) throw new IOException("Invalid Roxiestreams player URL");
        URI uri = httpsUrl(pageUrl);
        URI target = httpsUrl(targetUrl);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("Accept", "*/*");
        if (baseHeaders != null) {
            for (Map.Entry<String, String> header : baseHeaders.entrySet()) {
                String name = header.getKey();
                String value = header.getValue();
                if (name == null || value == null) continue;
                if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}") ||
                        value.length() > 8192 || value.indexOf('\r') >= 0 ||
                        value.indexOf('\n') >= 0 || value.indexOf('\u0000') >= 0) {
                    throw new IOException("Invalid Roxiestreams request header");
                }
                if (name.equalsIgnoreCase("User-Agent")) {
                    headers.put("User-Agent", value);
                } else if (name.equalsIgnoreCase("Accept-Language")) {
                    headers.put("Accept-Language", value);
                }
            }
        }
        String origin = "https://" + uri.getHost();
        headers.put("Origin", origin);
        headers.put("Referer", uri.getHost().equalsIgnoreCase(target.getHost()) ? pageUrl : origin + "/");
        headers.put("Accept-Encoding", "identity");
        return headers;
    }

    @NonNull
    static Map<String, String> withSessionCookies(@NonNull URI uri,
            @NonNull Map<String, String> headers, @NonNull CookieManager cookies)
            throws IOException {
        Map<String, String> next = new LinkedHashMap<>(headers);
        for (Map.Entry<String, List<String>> header :
                cookies.get(uri, Collections.<String, List<String>>emptyMap()).entrySet()) {
            if ("Cookie".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                next.put("Cookie", String.join("; ", header.getValue()));
            }
        }
        return next;
    }

    public static boolean isProviderUrl(@Nullable String value) {
        try {
            String host = httpsUrl(value).getHost().toLowerCase(Locale.ROOT);
            return host.equals("roxiestreams.su") || host.equals("www.roxiestreams.su")
                    || host.equals("roxiestreams.biz")
                    || host.equals("www.roxiestreams.biz");
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isPlayerPageUrl(@Nullable String value) {
        try {
            URI uri = httpsUrl(value);
            return isProviderUrl(value) && uri.getRawQuery() == null &&
                    uri.getRawPath().matches("/[A-Za-z0-9][A-Za-z0-9_-]{0,127}(?:\\.html)?/?");
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isManifestUrl(@Nullable String value) {
        try {
            URI uri = httpsUrl(value);
            return uri.getRawPath() != null && uri.getRawPath().endsWith(".m3u8");
        } catch (IOException e) {
            return false;
        }
    }

    @NonNull
    private static URI httpsUrl(@Nullable String value) throws IOException {
        try {
            if (value == null || value.length() > 8192) {
                throw new IOException("Invalid Roxiestreams URL");
            }
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !validDomain(uri.getHost()) ||
                    uri.getRawUserInfo() != null || uri.getRawFragment() != null ||
                    (uri.getPort() != -1 && uri.getPort() != 443)) {
                throw new IOException("Invalid Roxiestreams URL");
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IOException("Invalid Roxiestreams URL");
        }
    }

    private static boolean validDomain(@Nullable String value) {
        return value != null && value.length() <= 253 &&
                value.matches("(?i)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+"
                        + "[a-z]{2,63}") &&
                !value.toLowerCase(Locale.ROOT).matches(
                        ".*\\.(?:local|internal|invalid|test|localhost)");
    }
}
