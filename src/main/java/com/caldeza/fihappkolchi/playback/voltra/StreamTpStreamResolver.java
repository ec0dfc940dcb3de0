/*
 * Turns a player page URL into a checked HLS manifest URL plus the request headers needed to play
 * it. resolve sets one overall deadline, builds the headers, and fetches the player page with a
 * fresh cookie store. It takes the manifest URL from a plain script line or from
 * XOR/Base64-wrapped script text, then fetches the manifest only to confirm it is a playable
 * playlist. Cookies gathered from both responses are added to the returned headers. cancel may run
 * on another thread; it reaches the in-flight request through the volatile connection field.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import android.util.Base64;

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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StreamTpStreamResolver {
  /**
   * One 12-second budget covers the whole resolve call, both requests included.
   */
  private static final long TIMEOUT_NANOS = 12L * 1_000_000_000L;
  /**
   * Byte caps on the two responses; parsePlayerSource and validateManifest also compare string
   * lengths against these same values.
   */
  private static final int MAX_PAGE_BYTES = 256 * 1024;
  private static final int MAX_MANIFEST_BYTES = 64 * 1024;
  private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14) " + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36";
  /**
   * A backreference makes the closing quote match the opening one; group 2 is the URL, without
   * quotes or line breaks.
   */
  private static final Pattern SOURCE = Pattern.compile("\\bvar\\s+src\\s*=\\s*(['\"])([^'\"\\r\\n]{1,2048})\\1\\s*;");
  /**
   * Group 1 holds the comma-separated key numbers and group 3 holds the Base64 text, which must
   * close with the quote captured in group 2.
   */
  private static final Pattern WRAPPER = Pattern.compile("\\bvar\\s+k\\s*=\\s*\\[([0-9,\\s]{1,256})]\\s*,\\s*e\\s*=\\s*" + "(['\"])([A-Za-z0-9+/=\\r\\n]{1,262144})\\2");
  private long deadline;
  /**
   * Both fields are volatile so a cancel from another thread sees the flag and the current
   * request.
   */
  private volatile boolean cancelled;
  private volatile HttpURLConnection connection;

  public Result resolve(String playerUrl, Map<String, String> requestHeaders)
      throws IOException {
    checkCancelled();
    if (!isPlayerPageUrl(playerUrl)) throw new IOException("Invalid StreamTP player URL");
    deadline = System.nanoTime() + TIMEOUT_NANOS;
    URI playerUri = providerUri(playerUrl);
    Map<String, String> headers = requestHeaders(playerUrl, requestHeaders);
    // Each call gets its own cookie store, so cookies set by the player page are sent with the
    // manifest request and never leak into other calls.
    CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    String playerPage = get(playerUri, headers, cookies, MAX_PAGE_BYTES);
    // The extracted URL goes through providerUri again, so it must also be on an accepted host.
    URI manifestUri = providerUri(parsePlayerSource(playerUrl, playerPage));
    // The manifest body is only validated and then dropped; the caller fetches it again using the
    // returned URL and headers.
    validateManifest(get(manifestUri, headers, cookies, MAX_MANIFEST_BYTES));
    checkCancelled();
    return new Result(manifestUri.toString(), withSessionCookies(manifestUri, headers, cookies));
  }

  public void cancel() {
    cancelled = true;
    HttpConnectionCleanup.cancel(connection);
  }

  private void checkCancelled() throws InterruptedIOException {
    if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("StreamTP extraction cancelled");
  }

  private int remainingTimeout() throws IOException {
    checkCancelled();
    // Remaining milliseconds are truncated and capped per step, so 3.5 s left gives 3500 and 9 s
    // left gives 6000; under 1 ms left counts as timed out.
    long remaining = (deadline - System.nanoTime()) / 1_000_000L;
    if (remaining <= 0L) throw new SocketTimeoutException("StreamTP extraction timed out");
    return (int) Math.min(6_000L, remaining);
  }

  // Bounded GET with redirects disabled; session cookies are sent with the
  // request and stored from the response.
  private String get(URI uri, Map<String, String> headers, CookieManager cookies, int maxBytes)
      throws IOException {
    checkCancelled();
    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
    // Publishing the connection lets cancel abort a request that is blocked in connect or read.
    this.connection = connection;
    try {
      connection.setConnectTimeout(remainingTimeout());
      connection.setReadTimeout(remainingTimeout());
      connection.setUseCaches(false);
      // With redirects off, any 3xx fails the HTTP_OK check, so no request leaves the validated
      // URI.
      connection.setInstanceFollowRedirects(false);
      for (Map.Entry<String, String> header : withSessionCookies(uri, headers, cookies).entrySet())
        connection.setRequestProperty(header.getKey(), header.getValue());
      connection.connect();
      // The read timeout is recomputed because connecting has used part of the budget.
      connection.setReadTimeout(remainingTimeout());
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) throw new IOException("StreamTP returned HTTP " + status);
      // Cookies are stored only from 200 responses.
      cookies.put(uri, connection.getHeaderFields());
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream body = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[4096];
        while (true) {
          connection.setReadTimeout(remainingTimeout());
          int read = input.read(chunk);
          if (read == -1) break;
          // The size check runs before writing, so the body never exceeds maxBytes: with a 65536
          // cap, 63000 bytes held and 4096 just read, 4096 > 2536 throws.
          if (read > maxBytes - body.size()) throw new IOException("StreamTP response is too large");
          body.write(chunk, 0, read);
        }
        checkCancelled();
        // A strict decoder throws a CharacterCodingException, an IOException, on malformed UTF-8
        // instead of inserting replacement characters.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body.toByteArray())).toString();
      }
    } finally {
      connection.disconnect();
      // Clearing the field after disconnect keeps a later cancel from touching a finished
      // connection.
      this.connection = null;
    }
  }

  /**
   * Sources found in plain text and in every decoded wrapper must all be the same URL; any
   * disagreement throws, and finding none throws.
   */
  static String parsePlayerSource(String playerUrl, String playerPage) throws IOException {
    if (!isPlayerPageUrl(playerUrl) || playerPage == null || playerPage.length() > MAX_PAGE_BYTES)
      throw new IOException("Invalid StreamTP player page");
    String source = findSource(playerUrl, playerPage, null);
    Matcher wrappers = WRAPPER.matcher(playerPage);
    while (wrappers.find()) {
      // The -1 limit keeps trailing empty entries, so a key like "1,2," fails parseInt and is
      // rejected; a blank key fails the same way, so the key never has length zero.
      String[] encodedKey = wrappers.group(1).trim().split(",", -1);
      if (encodedKey.length > 32) throw new IOException("Invalid StreamTP wrapper key");
      int[] key = new int[encodedKey.length];
      try {
        for (int index = 0; index < encodedKey.length; index++) {
          int value = Integer.parseInt(encodedKey[index].trim());
          // NumberFormatException and bad Base64 both extend IllegalArgumentException and become
          // IOException at the catch below.
          if (value < 0 || value > 255) throw new NumberFormatException();
          key[index] = value;
        }
        byte[] bytes = Base64.decode(wrappers.group(3), Base64.DEFAULT);
        if (bytes.length == 0 || bytes.length > MAX_PAGE_BYTES) throw new IOException("Invalid StreamTP wrapper");
        // Repeating-key XOR: with a 3-byte key, byte 4 is XORed with key[1].
        for (int index = 0; index < bytes.length; index++) bytes[index] ^= (byte) key[index % key.length];
        String decoded = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        // The source found so far is passed in as the required value, so a wrapper cannot
        // introduce a different URL.
        source = findSource(playerUrl, decoded, source);
      } catch (IllegalArgumentException error) {
        throw new IOException("Invalid StreamTP wrapper", error);
      }
    }
    if (source == null) throw new IOException("StreamTP source is missing");
    return source;
  }

  /**
   * Every match must be a manifest URL on the player's exact host, with ch equal to the player's
   * stream value: a player query of stream=abc needs hls.php?ch=abc. If there is no match,
   * expected is returned unchanged.
   */
  private static String findSource(String playerUrl, String page, String expected)
      throws IOException {
    URI player = providerUri(playerUrl);
    String found = expected;
    Matcher matcher = SOURCE.matcher(page);
    while (matcher.find()) {
      // Undoes the JavaScript escape of forward slashes.
      String source = matcher.group(2).replace("\\/", "/");
      URI manifest = providerUri(source);
      if (!isManifestUrl(source)
          || !player.getHost().equalsIgnoreCase(manifest.getHost())
          || !channel(player, "stream").equals(channel(manifest, "ch"))
          || (found != null && !found.equals(source)))
        throw new IOException("Invalid StreamTP manifest URL");
      found = source;
    }
    return found;
  }

  static void validateManifest(String payload) throws IOException {
    // A leading byte order mark is stripped, and null becomes empty text, which then fails the
    // checks below.
    String text = payload == null ? "" : payload.replaceFirst("^\\uFEFF", "").trim();
    boolean segment = false;
    // Looks for at least one line that is neither blank nor a comment, meaning a URI line.
    if (payload != null && payload.length() <= MAX_MANIFEST_BYTES)
      for (String line : text.split("\\r?\\n"))
        if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
          segment = true;
          break;
        }
    // The header must be followed by a line break, and either a segment tag or a variant tag is
    // enough, so both media and master playlists pass.
    if (payload == null
        || payload.length() > MAX_MANIFEST_BYTES
        || (!text.startsWith("#EXTM3U\n") && !text.startsWith("#EXTM3U\r"))
        || !segment
        || (!text.contains("#EXTINF:") && !text.contains("#EXT-X-STREAM-INF:"))) {
      throw new IOException("StreamTP returned no playable HLS playlist");
    }
  }

  /**
   * Defaults are set first and caller extras may override them; Referer, Origin and
   * Accept-Encoding are set last, so callers cannot change them.
   */
  static Map<String, String> requestHeaders(String playerUrl, Map<String, String> extra)
      throws IOException {
    if (!isPlayerPageUrl(playerUrl)) throw new IOException("Invalid StreamTP player URL");
    URI player = providerUri(playerUrl);
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("User-Agent", USER_AGENT);
    headers.put("Accept", "*/*");
    if (extra != null) {
      for (Map.Entry<String, String> header : extra.entrySet()) {
        String name = header.getKey();
        String value = header.getValue();
        if (name == null || value == null) continue;
        // Names must be HTTP token characters; values must not contain CR, LF or NUL, which blocks
        // header injection.
        if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
            || value.length() > 8192
            || value.indexOf('\r') >= 0
            || value.indexOf('\n') >= 0
            || value.indexOf('\0') >= 0)
          throw new IOException("Invalid StreamTP request header");
        // These names are dropped silently: cookies come only from the session store, and the
        // connection handles host, connection and length itself.
        if (name.equalsIgnoreCase("Cookie")
            || name.equalsIgnoreCase("Cookie2")
            || name.equalsIgnoreCase("Authorization")
            || name.equalsIgnoreCase("Proxy-Authorization")
            || name.equalsIgnoreCase("Host")
            || name.equalsIgnoreCase("Connection")
            || name.equalsIgnoreCase("Content-Length")) continue;
        putHeader(headers, name, value);
      }
    }
    putHeader(headers, "Referer", playerUrl);
    putHeader(headers, "Origin", "https://" + player.getHost());
    // Identity encoding makes the byte caps apply to the body as actually received.
    putHeader(headers, "Accept-Encoding", "identity");
    return headers;
  }

  private static Map<String, String> withSessionCookies(
      URI uri, Map<String, String> headers, CookieManager cookies) throws IOException {
    // The caller's map is copied, and a stored Cookie value replaces any Cookie header already in
    // the copy.
    LinkedHashMap<String, String> resolved = new LinkedHashMap<>(headers);
    for (Map.Entry<String, List<String>> entry : cookies.get(uri, Collections.emptyMap()).entrySet()) {
      if (entry.getKey().equalsIgnoreCase("Cookie") && !entry.getValue().isEmpty())
        putHeader(resolved, "Cookie", String.join("; ", entry.getValue()));
    }
    return resolved;
  }

  /**
   * True only for https on one of the two accepted hosts, on the default port or 443, with no user
   * info or fragment, and at most 2048 characters.
   */
  public static boolean isProviderUrl(String value) {
    try {
      providerUri(value);
      return true;
    } catch (IOException error) {
      return false;
    }
  }

  public static boolean isPlayerPageUrl(String value) {
    try {
      URI uri = providerUri(value);
      return ("/global1.php".equals(uri.getRawPath()) || "/global2.php".equals(uri.getRawPath()))
          && channel(uri, "stream") != null;
    } catch (IOException error) {
      return false;
    }
  }

  public static boolean isManifestUrl(String value) {
    try {
      URI uri = providerUri(value);
      return "/hls.php".equals(uri.getRawPath()) && channel(uri, "ch") != null;
    } catch (IOException error) {
      return false;
    }
  }

  private static String channel(URI uri, String name) {
    String query = uri.getRawQuery();
    // The whole query must be exactly name=value: "stream=abc_1" gives "abc_1", but
    // "stream=abc&x=1" gives null.
    return query != null && query.matches(name + "=[A-Za-z0-9_-]{1,100}") ? query.substring(name.length() + 1) : null;
  }

  private static URI providerUri(String value) throws IOException {
    try {
      if (value == null || value.length() > 2048) throw new IOException("Invalid StreamTP URL");
      URI uri = new URI(value);
      if (!"https".equalsIgnoreCase(uri.getScheme())
          || (!"streamtp.site".equalsIgnoreCase(uri.getHost())
              && !"www.streamtp.site".equalsIgnoreCase(uri.getHost()))
          || uri.getRawUserInfo() != null
          || uri.getRawFragment() != null
          || (uri.getPort() != -1 && uri.getPort() != 443)) throw new IOException("Invalid StreamTP URL");
      return uri;
    } catch (URISyntaxException error) {
      throw new IOException("Invalid StreamTP URL", error);
    }
  }

  private static void putHeader(Map<String, String> headers, String name, String value) {
    // Existing keys are removed case-insensitively, so the map never holds two spellings of one
    // header.
    headers.keySet().removeIf(key -> key.equalsIgnoreCase(name));
    headers.put(name, value);
  }

  /**
   * Holds the manifest URL and an unmodifiable copy of the headers, so later changes to the source
   * map do not show.
   */
  public static final class Result {
    private final String url;
    private final Map<String, String> headers;

    private Result(String url, Map<String, String> headers) {
      this.url = url;
      this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    }

    public String getUrl() {
      return url;
    }

    public String getReferer() {
      // The lookup is case-sensitive; it works because requestHeaders always stores this exact
      // spelling.
      return headers.get("Referer");
    }

    public String getOrigin() {
      return headers.get("Origin");
    }

    public Map<String, String> getHeaders() {
      return headers;
    }
  }
}
