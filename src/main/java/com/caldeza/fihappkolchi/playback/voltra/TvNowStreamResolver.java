package com.caldeza.fihappkolchi.playback.voltra;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TvNowStreamResolver {
  private static final String ORIGIN = "https://tvnow.st";
  public static final String ORIGIN_247 = "https://tvnow247.top";
  private static final String USER_AGENT =
      "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
          + "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36";
  private static final int MAX_API_BYTES = 64 * 1024;
  private final ConnectionOpener opener;
  private volatile HttpURLConnection connection;
  private volatile boolean cancelled;
  private int requestTimeoutMs = 5000;
  private long deadline;

  TvNowStreamResolver(@NonNull ConnectionOpener opener) {
    this.opener = opener;
  }

  public TvNowStreamResolver() {
    this(uri -> (HttpURLConnection) uri.toURL().openConnection());
  }

  @NonNull
  public Result resolve(
      @NonNull String playerUrl,
      @NonNull Map<String, String> extraHeaders) throws IOException {
    throwIfCancelled();
    String apiUrl = streamApiUrl(playerUrl);
    boolean direct247Api = is247PlayerUrl(playerUrl);
    long overallDeadline = System.nanoTime() + (direct247Api
        ? 40_000_000_000L
        : 15_000_000_000L);
    deadline = overallDeadline;
    requestTimeoutMs = direct247Api ? 10_000 : 5000;
    Map<String, String> headers = requestHeaders(playerUrl, extraHeaders);
    IOException endpointFailure = null;
    // TVNow247 offers several sources; each attempt gets its own slice of the overall deadline.
    String[] endpoints = direct247Api
        ? new String[]{"plus", "cast", "r2", "stream"}
        : new String[]{""};
    for (String endpoint : endpoints) {
      throwIfCancelled();
      if (direct247Api) {
        deadline = Math.min(overallDeadline, System.nanoTime() + 10_000_000_000L);
      }
      String stage = "API";
      try {
        String effectiveUrl = direct247Api
            ? apiUrl.replace("?src=plus", "?src=" + endpoint)
            : apiUrl;
        String source = parseSource(get(effectiveUrl, headers, MAX_API_BYTES), playerUrl);
        stage = "playlist";
        StreamTpStreamResolver.validateManifest(get(source, headers, MAX_API_BYTES));
        throwIfCancelled();
        return new Result(source, headers);
      } catch (IOException failure) {
        throwIfCancelled();
        endpointFailure = failure;
        String reason = failure.getMessage();
        if (reason == null
            || !(reason.startsWith("TVNow") || reason.startsWith("Invalid TVNow"))) {
          reason = failure.getClass().getSimpleName();
        }
        Log.d("TvNowStreamResolver", endpoint + " " + stage + " failed: " + reason);
      } finally {
        deadline = overallDeadline;
      }
    }
    throw new IOException("TVNow returned no playable HLS playlist", endpointFailure);
  }

  public void cancel() {
    cancelled = true;
    HttpConnectionCleanup.cancel(connection);
  }

  private void throwIfCancelled() throws InterruptedIOException {
    if (cancelled || Thread.currentThread().isInterrupted()) {
      throw new InterruptedIOException("TVNow extraction cancelled");
    }
  }

  private int remainingTimeout() throws IOException {
    throwIfCancelled();
    long left = (deadline - System.nanoTime()) / 1_000_000L;
    if (left <= 0L) {
      throw new SocketTimeoutException("TVNow extraction timed out");
    }
    return (int) Math.max(1L, Math.min(requestTimeoutMs, left));
  }

  @NonNull
  private String get(
      @NonNull String url,
      @NonNull Map<String, String> headers,
      int maxBytes) throws IOException {
    URI uri = httpsUrl(url);
    HttpURLConnection response = opener.open(uri);
    connection = response;
    try {
      response.setConnectTimeout(remainingTimeout());
      response.setReadTimeout(remainingTimeout());
      response.setUseCaches(false);
      response.setInstanceFollowRedirects(false);
      for (Map.Entry<String, String> header : headers.entrySet()) {
        response.setRequestProperty(header.getKey(), header.getValue());
      }
      int code = response.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("TVNow returned HTTP " + code);
      }
      try (InputStream stream = response.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while (true) {
          response.setReadTimeout(remainingTimeout());
          read = stream.read(buffer);
          if (read == -1) break;
          if (read > maxBytes - output.size()) {
            throw new IOException("TVNow response is too large");
          }
          output.write(buffer, 0, read);
        }
        throwIfCancelled();
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
      }
    } finally {
      response.disconnect();
      connection = null;
    }
  }

  @NonNull
  static String streamApiUrl(@NonNull String playerUrl) throws IOException {
    if (!isPlayerPageUrl(playerUrl)) {
      throw new IOException("Invalid TVNow player URL");
    }
    if (is247PlayerUrl(playerUrl)) {
      return "https://chat.cfbu247.sbs/api/resolve-dlstream/"
          + httpsUrl(playerUrl).getRawPath().substring("/embed-plus/".length()) + "?src=plus";
    }
    return "https://tvnow.st/api/channels/"
        + httpsUrl(playerUrl).getRawPath().substring("/watch/".length());
  }

  @NonNull
  static String parseSource(
      @Nullable String response,
      @NonNull String playerUrl) throws IOException {
    if (!isPlayerPageUrl(playerUrl) || response == null
        || response.length() > MAX_API_BYTES) {
      throw new IOException("Invalid TVNow stream response");
    }
    try {
      JSONObject payload = new JSONObject(response);
      if (is247PlayerUrl(playerUrl)) {
        if (!httpsUrl(playerUrl).getRawPath().substring("/embed-plus/".length())
            .equals(payload.optString("channelId"))) {
          throw new IOException("TVNow247 channel mismatch");
        }
        String source = payload.optString("proxyPlaylistUrl", "");
        if (source.isEmpty()) source = payload.optString("m3u8", "");
        if (!is247ManifestUrl(source)) {
          throw new IOException("TVNow247 returned no supported HLS playlist");
        }
        return source;
      }
      JSONObject channel = payload.optJSONObject("channel");
      Object slug = channel == null ? null : channel.opt("slug");
      if (!Boolean.TRUE.equals(payload.opt("ok")) || channel == null
          || !(slug instanceof String)
          || !playerUrlForSlug((String) slug).equals(ORIGIN
          + httpsUrl(playerUrl).getRawPath())) {
        throw new IOException("TVNow channel is unavailable");
      }
      Object source = channel.opt("playback");
      if (!(source instanceof String) || !isManifestUrl((String) source)) {
        throw new IOException("TVNow returned no supported HLS playlist");
      }
      return (String) source;
    } catch (JSONException exception) {
      throw new IOException("Invalid TVNow stream response");
    }
  }

  @NonNull
  static Map<String, String> requestHeaders(
      @NonNull String playerUrl,
      @Nullable Map<String, String> untrustedHeaders) throws IOException {
    if (!isPlayerPageUrl(playerUrl)) throw new IOException("Invalid TVNow player URL");
    Map<String, String> result = new LinkedHashMap<>();
    result.put("User-Agent", USER_AGENT);
    result.put("Accept", "*/*");
    result.put("Origin", ORIGIN);
    result.put("Referer", ORIGIN + "/");
    result.put("Accept-Encoding", "identity");
    if (untrustedHeaders != null) {
      for (Map.Entry<String, String> entry : untrustedHeaders.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        if (key == null || value == null) continue;
        if (!key.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}")
            || value.length() > 8192 || value.indexOf('\r') >= 0
            || value.indexOf('\n') >= 0
            || value.indexOf('\u0000') >= 0) {
          throw new IOException("Invalid TVNow request header");
        }
        if (value.trim().isEmpty() || key.equalsIgnoreCase("Cookie")
            || key.equalsIgnoreCase("Cookie2")
            || key.equalsIgnoreCase("Authorization")
            || key.equalsIgnoreCase("Proxy-Authorization")
            || key.equalsIgnoreCase("Host")
            || key.equalsIgnoreCase("Connection")
            || key.equalsIgnoreCase("Proxy-Connection")
            || key.equalsIgnoreCase("Keep-Alive")
            || key.equalsIgnoreCase("Content-Length")
            || key.equalsIgnoreCase("Transfer-Encoding")
            || key.equalsIgnoreCase("TE")
            || key.equalsIgnoreCase("Trailer")
            || key.equalsIgnoreCase("Upgrade")
            || key.equalsIgnoreCase("Accept-Encoding")) {
          continue;
        }
        String canonicalKey = key;
        for (String existing : result.keySet()) {
          if (existing.equalsIgnoreCase(key)) {
            canonicalKey = existing;
            break;
          }
        }
        result.put(canonicalKey, value);
      }
    }
    if (is247PlayerUrl(playerUrl)) {
      result.put("Origin", ORIGIN_247);
      result.put("Referer", ORIGIN_247 + "/");
    }
    return result;
  }

  @NonNull
  public static String player247UrlForId(@Nullable String channelId) {
    if (channelId == null || !channelId.matches("[1-9][0-9]{0,5}")) return "";
    return ORIGIN_247 + "/embed-plus/" + channelId;
  }

  public static boolean is247PlayerUrl(@Nullable String url) {
    try {
      URI uri = httpsUrl(url);
      return "tvnow247.top".equalsIgnoreCase(uri.getHost())
          && uri.getRawQuery() == null
          && uri.getRawPath() != null
          && uri.getRawPath().matches("/embed-plus/[1-9][0-9]{0,5}");
    } catch (IOException ex) {
      return false;
    }
  }

  public static boolean is247CatalogUrl(@Nullable String url) {
    try {
      URI uri = httpsUrl(url);
      return "tvnow247.top".equalsIgnoreCase(uri.getHost())
          && ("/tv-channels".equals(uri.getRawPath())
          || "/tv-channels/".equals(uri.getRawPath()));
    } catch (IOException ex) {
      return false;
    }
  }

  public static boolean is247ManifestUrl(@Nullable String url) {
    try {
      URI uri = httpsUrl(url);
      return "chunk.tvnow247.today".equalsIgnoreCase(uri.getHost())
          && "/api/proxy/playlist".equals(uri.getRawPath())
          && uri.getRawQuery() != null
          && uri.getRawQuery().matches("token=[A-Za-z0-9_-]{1,4096}");
    } catch (IOException ex) {
      return false;
    }
  }

  @NonNull
  public static String playerUrlForSlug(@Nullable String slug) {
    if (slug == null || slug.length() > 128
        || !slug.matches("[a-z0-9]+(?:-[a-z0-9]+)*")) {
      return "";
    }
    return ORIGIN + "/watch/" + slug;
  }

  public static boolean isPlayerPageUrl(@Nullable String url) {
    if (is247PlayerUrl(url)) return true;
    try {
      URI uri = httpsUrl(url);
      String path = uri.getRawPath();
      return "tvnow.st".equalsIgnoreCase(uri.getHost()) && uri.getRawQuery() == null
          && path != null && path.startsWith("/watch/")
          && !playerUrlForSlug(path.substring("/watch/".length())).isEmpty();
    } catch (IOException ex) {
      return false;
    }
  }

  public static boolean isManifestUrl(@Nullable String url) {
    if (is247ManifestUrl(url)) return true;
    try {
      URI uri = httpsUrl(url);
      return uri.getHost().toLowerCase(Locale.ROOT).matches(
          "cache[0-9]+\\.wonvt\\.st")
          && uri.getRawPath() != null
          && uri.getRawPath().matches("/live/[a-z0-9]+/master\\.m3u8");
    } catch (IOException ex) {
      return false;
    }
  }

  @NonNull
  private static URI httpsUrl(@Nullable String url) throws IOException {
    try {
      if (url == null || url.length() > 8192) {
        throw new IOException("Invalid TVNow URL");
      }
      URI uri = new URI(url);
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
          || uri.getRawUserInfo() != null || uri.getRawFragment() != null
          || (uri.getPort() != -1 && uri.getPort() != 443)) {
        throw new IOException("Invalid TVNow URL");
      }
      return uri;
    } catch (URISyntaxException exception) {
      throw new IOException("Invalid TVNow URL");
    }
  }

  public static final class Result {
    @NonNull private final String url;
    @NonNull private final Map<String, String> headers;

    Result(@NonNull String url, @NonNull Map<String, String> headers) {
      this.url = url;
      this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    }

    @NonNull public String getUrl() { return url; }
    @NonNull public Map<String, String> getHeaders() { return headers; }
  }

  interface ConnectionOpener {
    @NonNull
    HttpURLConnection open(@NonNull URI uri) throws IOException;
  }
}
