/*
 * Turns a Sportsbite embed page URL into the manifest URL its player loads. resolve validates the
 * embed URL, downloads the page through get, decodes it as strict UTF-8 and hands the HTML to
 * streamUrl. streamUrl extracts the Base64 literal assigned to the player's source variable and
 * checks the decoded URL against the embed's host, port and path family. The volatile connection
 * and cancelled fields let cancel stop that work from another thread.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SportsbiteStreamResolver {
    /**
     * Group 1 of EMBED and MANIFEST captures one of these families, and streamUrl requires it to
     * be the same in both.
     */
    private static final String FAMILIES = "rs|lol|tlive|t247|dk|247|cv";

    private static final Pattern EMBED = Pattern.compile(
            "/(" + FAMILIES + ")-embed/embed/([A-Za-z0-9_-]{1,2048})/?");

    private static final Pattern MANIFEST = Pattern.compile(
            "/(?:lm/)?(" + FAMILIES + ")/[A-Za-z0-9_-]{1,2048}/?");

    /**
     * The backreference forces matching quotes and group 2 holds the Base64 text. Capping it at
     * 10924 characters keeps the decoded URL near the 8192-character limit that httpsUrl enforces.
     */
    private static final Pattern SOURCE = Pattern.compile(
            "\\bvar\\s+source\\s*=\\s*window\\.atob\\s*\\(\\s*" +
                    "(['\"])([A-Za-z0-9+/]{1,10924}={0,2})\\1\\s*\\)\\s*;");

    /**
     * Limits the downloaded body in bytes and, in streamUrl, the HTML length in characters.
     */
    private static final int MAX_HTML_BYTES = 512 * 1024;

    /**
     * Non-null only while get holds an open request, so cancel can reach it from another thread.
     */
    private volatile HttpURLConnection connection;

    /**
     * Never reset, so once cancelled every later resolve on this instance fails.
     */
    private volatile boolean cancelled;

    /**
     * The final check makes a cancellation that lands during parsing surface as
     * InterruptedIOException rather than as a result.
     */
    public String resolve(String embedUrl, Map<String, String> headers) throws Exception {
        checkCancelled();
        URI embed = embedUrl(embedUrl);
        byte[] page = get(embed, embed, headers, MAX_HTML_BYTES);
        String result = streamUrl(embedUrl, decode(page));
        checkCancelled();
        return result;
    }

    /**
     * Sets the flag before touching the connection, so a get loop that is between requests stops
     * at its next checkCancelled.
     */
    public void cancel() {
        cancelled = true;
        HttpConnectionCleanup.cancel(connection);
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Sportsbite extraction cancelled");
        }
    }

    /**
     * Follows redirects by hand, at most four. primaryEmbed stays the Referer and Origin source on
     * every hop while current moves.
     */
    private byte[] get(URI requestUrl, URI primaryEmbed, Map<String, String> headers,
                       int maxBytes) throws Exception {
        URI current = requestUrl;
        for (int redirects = 0; redirects <= 4; redirects++) {
            checkCancelled();
            HttpURLConnection http = (HttpURLConnection) current.toURL().openConnection();
            connection = http;
            try {
                checkCancelled();
                http.setConnectTimeout(12_000);
                http.setReadTimeout(12_000);
                http.setInstanceFollowRedirects(false);
                http.setUseCaches(false);
                http.setRequestProperty("Accept", "*/*");
                http.setRequestProperty("Accept-Encoding", "identity");
                http.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 " +
                                "(KHTML, like Gecko) Chrome/149.0.0.0 Mobile Safari/537.36");
                http.setRequestProperty("Referer", primaryEmbed.toString());
                int port = primaryEmbed.getPort();
                http.setRequestProperty("Origin",
                        new URI("https", null, primaryEmbed.getHost(), port, null, null, null)
                                .toString());
                // Caller headers may override the defaults above. After a redirect to another host
                // or port, only Origin, Referer, User-Agent and Accept are forwarded.
                if (headers != null) {
                    boolean sameOrigin = sameOrigin(primaryEmbed, current);
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        String name = entry.getKey();
                        if (name == null || entry.getValue() == null) continue;
                        if (sameOrigin ||
                                "Origin".equalsIgnoreCase(name) ||
                                "Referer".equalsIgnoreCase(name) ||
                                "User-Agent".equalsIgnoreCase(name) ||
                                "Accept".equalsIgnoreCase(name)) {
                            http.setRequestProperty(name, entry.getValue());
                        }
                    }
                }

                checkCancelled();
                int code = http.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM ||
                        code == HttpURLConnection.HTTP_MOVED_TEMP ||
                        code == HttpURLConnection.HTTP_SEE_OTHER ||
                        code == 307 || code == 308) {
                    String location = http.getHeaderField("Location");
                    if (location == null || redirects == 4) {
                        throw new IOException("Invalid Sportsbite redirect");
                    }
                    // Relative Location values resolve against the current URL. The target must
                    // stay https, but its host is not restricted.
                    current = httpsUrl(current.resolve(location).toString());
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Sportsbite returned HTTP " + code);
                }

                try (java.io.InputStream input = http.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) break;
                        checkCancelled();
                        // Checked before writing, so the body never exceeds maxBytes. With 520000
                        // bytes stored, an 8192-byte read gives 528192 > 524288 and fails.
                        if (output.size() + read > maxBytes) {
                            throw new IOException("Sportsbite response is too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    checkCancelled();
                    return output.toByteArray();
                }
            } finally {
                // Also runs on the redirect continue, so each hop's connection is closed before
                // the next one opens.
                http.disconnect();
                connection = null;
            }
        }
        throw new IOException("Too many Sportsbite redirects");
    }

    static String streamUrl(String embedUrl, String html) throws IOException {
        URI embed = embedUrl(embedUrl);
        if (html == null || html.length() > MAX_HTML_BYTES) {
            throw new IOException("Invalid Sportsbite player");
        }
        Matcher matcher = SOURCE.matcher(html);
        if (!matcher.find()) {
            throw new IOException("Sportsbite player source is missing");
        }

        String value;
        try {
            // Malformed Base64 arrives as IllegalArgumentException and becomes IOException; bad
            // UTF-8 fails inside decode.
            value = decode(Base64.decode(matcher.group(2), Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Sportsbite source encoding", e);
        }

        URI manifest = httpsUrl(value);
        Matcher embedPath = EMBED.matcher(embed.getRawPath());
        String manifestPath = manifest.getRawPath() != null ? manifest.getRawPath() : "";
        Matcher manifestPathMatcher = MANIFEST.matcher(manifestPath);
        // matcher.find() now looks for a second source assignment, which is rejected. The rest
        // requires a sportsbite manifest on the embed's host and port with the same family. For
        // example, embed /cv-embed/embed/a with manifest /lm/cv/b passes, but /rs/b fails.
        if (matcher.find() || !isManifestUrl(value) || !sameOrigin(embed, manifest) ||
                !embedPath.matches() || !manifestPathMatcher.matches() ||
                !embedPath.group(1).equals(manifestPathMatcher.group(1))) {
            throw new IOException("Invalid Sportsbite manifest URL");
        }
        return value;
    }

    /**
     * Returns false instead of throwing for any value that httpsUrl rejects.
     */
    public static boolean isManifestUrl(String value) {
        try {
            URI uri = httpsUrl(value);
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getRawPath() != null ? uri.getRawPath() : "";
            return (host.equals("sportsbite.org") || host.endsWith(".sportsbite.org")) &&
                    MANIFEST.matcher(path).matches();
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * A fresh CharsetDecoder reports malformed input as CharacterCodingException, an IOException,
     * instead of substituting replacement characters.
     */
    private static String decode(byte[] bytes) throws IOException {
        return StandardCharsets.UTF_8.newDecoder()
                .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * An absent port counts as 443, so a URI without a port and one with :443 are the same origin.
     * Hosts compare case-insensitively.
     */
    private static boolean sameOrigin(URI first, URI second) {
        int firstPort = first.getPort() >= 0 ? first.getPort() : 443;
        int secondPort = second.getPort() >= 0 ? second.getPort() : 443;
        return first.getHost().equalsIgnoreCase(second.getHost()) && firstPort == secondPort;
    }

    private static URI embedUrl(String value) throws IOException {
        URI uri = httpsUrl(value);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath() != null ? uri.getRawPath() : "";
        if ((!host.equals("sportsbite.org") && !host.endsWith(".sportsbite.org")) ||
                !EMBED.matcher(path).matches()) {
            throw new IOException("Invalid Sportsbite embed URL");
        }
        return uri;
    }

    /**
     * Rejects null, values over 8192 characters, non-https schemes, and URIs with a missing host,
     * user info or a fragment, so every returned URI has a host.
     */
    private static URI httpsUrl(String value) throws IOException {
        try {
            if (value == null || value.length() > 8192) {
                throw new IOException("Invalid Sportsbite HTTPS URL");
            }
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
                    uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                throw new IOException("Invalid Sportsbite HTTPS URL");
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IOException("Invalid Sportsbite HTTPS URL", e);
        }
    }
}
