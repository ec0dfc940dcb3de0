package com.caldeza.fihappkolchi.playback;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import com.caldeza.fihappkolchi.config.ServerConfig;
import com.caldeza.fihappkolchi.playback.voltra.AuraSportsStreamResolver;
import com.caldeza.fihappkolchi.playback.voltra.CinevidStreamResolver;
import com.caldeza.fihappkolchi.playback.voltra.DamiTvStreamResolver;
import com.caldeza.fihappkolchi.playback.voltra.OnDemandDataSource;
import com.caldeza.fihappkolchi.playback.voltra.OnDemandStreamResolver;
import com.caldeza.fihappkolchi.playback.voltra.SportsbiteDataSource;
import com.caldeza.fihappkolchi.playback.voltra.SportsbiteStreamResolver;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class PlaybackRelay implements Closeable {
  /**
   * The relay now in use; prepare publishes the new instance here before closing the old one, and
   * stop clears it.
   */
  static volatile PlaybackRelay current;

  /**
   * Cap of 20 MiB on any body held in memory (decoded responses and manifests); media streamed
   * straight through in forward is not bounded by it.
   */
  private static final int MAX_BODY = 20 * 1024 * 1024;
  /**
   * Matches a URI="..." attribute in an HLS tag line; group 1 is the raw URI value.
   */
  private static final java.util.regex.Pattern URI_ATTRIBUTE =
      java.util.regex.Pattern.compile("URI=\"([^\"]+)\"");
  /**
   * Access-ordered map (third constructor argument true), so the lookup in serve moves an entry to
   * the tail and eviction in register starts from the least recently requested id.
   */
  private final Map<String, Resource> resources =
      new LinkedHashMap<String, Resource>(64, 0.75F, true);
  /**
   * Ids handed out by root or created by mount; register never evicts these, because the player or
   * a rewritten DASH manifest may still request them.
   */
  private final Set<String> roots = new HashSet<>();
  /**
   * Four fixed worker threads and a queue of eight; once both are full, the accept loop closes the
   * new connection instead of queuing it.
   */
  private final ThreadPoolExecutor workers =
      new ThreadPoolExecutor(4, 4, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
  /**
   * Accepted sockets not yet finished, kept so close can unblock and drop them.
   */
  private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
  /**
   * Upstream calls in flight, kept so close can cancel them.
   */
  private final Set<Call> calls = Collections.synchronizedSet(new HashSet<Call>());
  /**
   * Sockets whose response headers are already written; the error path in serve checks this so it
   * never writes a second status line into a response already under way.
   */
  private final Set<Socket> responses = Collections.synchronizedSet(new HashSet<Socket>());
  private final ServerSocket listener;
  private final String base;
  /**
   * Elapsed-realtime time of the last activity, refreshed on each parsed request, each forwarded
   * media chunk and at the end of every connection; nothing in this file reads it.
   */
  volatile long lastRequest = SystemClock.elapsedRealtime();
  /**
   * Set once by close; it ends the accept loop and aborts the buffering and streaming loops.
   */
  private volatile boolean closed;

  /**
   * Whether the URL belongs to a resolver whose streams must be served
   * through the local relay.
   */
  public static boolean needsRelay(String url) {
    return OnDemandStreamResolver.isManifestUrl(url)
        || SportsbiteStreamResolver.isManifestUrl(url)
        || AuraSportsStreamResolver.isManifestUrl(url)
        || CinevidStreamResolver.isManifestUrl(url)
        || DamiTvStreamResolver.isManifestUrl(url);
  }

  /**
   * Non-relay URLs get a plain StreamHttp factory with the caller's headers. Relay URLs get a
   * header-less upstream wrapped in the matching resolver factory (OnDemand receives the headers
   * itself, all others use Sportsbite). The ResolvingDataSource then merges the caller's headers
   * into every DataSpec case-insensitively, putting the spec's own headers last so they win: a
   * caller "Referer: a" and a spec "referer: b" leave one entry with value b.
   */
  public static DataSource.Factory mediaFactory(String url, Map<String, String> headers) {
    if (!needsRelay(url)) {
      return StreamHttp.factory(headers, url);
    }
    OkHttpDataSource.Factory upstream = StreamHttp.factory(Collections.emptyMap(), url);
    DataSource.Factory production = OnDemandStreamResolver.isManifestUrl(url)
        ? new OnDemandDataSource.Factory(upstream, url, headers)
        : new SportsbiteDataSource.Factory(upstream);
    return new ResolvingDataSource.Factory(production, spec -> {
      TreeMap<String, String> merged = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      merged.putAll(headers);
      merged.putAll(spec.httpRequestHeaders);
      return spec.buildUpon().setHttpRequestHeaders(merged).build();
    });
  }

  /**
   * Maps every URL that needs the relay, or appears more than once, to an
   * opaque localhost URL and replaces the previous relay instance.
   */
  public static List<String> prepare(
      Context context, List<String> urls, List<Map<String, String>> headers) throws IOException {
    // The two lists are parallel: headers.get(i) belongs to urls.get(i).
    if (urls == null || headers == null || urls.size() != headers.size()) {
      throw new IllegalArgumentException("Missing stream headers");
    }
    Set<String> candidates = new HashSet<>();
    Set<String> unique = new HashSet<>();
    // A URL becomes a candidate if it needs the relay or if it repeats, because unique.add returns
    // false on the second sighting. For [A, B, A] where none needs the relay, only A is a
    // candidate, and both of its positions are relayed. Each root call builds its own Stream, so
    // the two A entries get different ids.
    for (String url : urls) {
      if (unique.add(url) && !needsRelay(url)) {
        continue;
      }
      candidates.add(url);
    }
    // With nothing to relay, any running relay is stopped and the caller's list object is returned
    // unchanged.
    if (candidates.isEmpty()) {
      stop(context);
      return urls;
    }

    PlaybackRelay relay = new PlaybackRelay();
    List<String> local = new ArrayList<>();
    try {
      for (int index = 0; index < urls.size(); index++) {
        String url = urls.get(index);
        local.add(candidates.contains(url) ? relay.root(url, headers.get(index)) : url);
      }
      // Publish the new relay before closing the old one, so current never points at a closed
      // instance on success.
      PlaybackRelay previous = current;
      current = relay;
      if (previous != null) {
        previous.close();
      }
      ContextCompat.startForegroundService(
          context, new Intent(context, PlaybackRelayService.class));
      return local;
    } catch (IOException | RuntimeException error) {
      relay.close();
      if (current == relay) {
        current = null;
      }
      throw error;
    }
  }

  /**
   * Clears and closes the current relay and then starts PlaybackRelayService with a plain
   * startService call; nothing happens when no relay is running.
   */
  public static void stop(Context context) {
    PlaybackRelay previous = current;
    current = null;
    if (previous != null) {
      previous.close();
      context.startService(new Intent(context, PlaybackRelayService.class));
    }
  }

  PlaybackRelay() throws IOException {
    // Binds an ephemeral port on loopback only, with a backlog of 8. The random UUID path segment
    // in base means only URLs issued by this instance pass the prefix check in serve.
    listener = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    base = "http://127.0.0.1:" + listener.getLocalPort() + "/" + UUID.randomUUID() + "/";
    // Accept loop: each socket gets a 15 s read timeout and is tracked before it is queued. Any
    // IOException while the relay is still open shuts down the whole relay. Once closed, the
    // failing accept on the closed listener ends the loop.
    new Thread(
        () -> {
          while (!closed) {
            try {
              Socket socket = listener.accept();
              socket.setSoTimeout(15000);
              clients.add(socket);
              try {
                workers.execute(() -> serve(socket));
              } catch (RejectedExecutionException error) {
                clients.remove(socket);
                socket.close();
              }
            } catch (IOException error) {
              if (!closed) {
                close();
              }
            }
          }
        },
        "Playback relay")
        .start();
  }

  String root(String target, Map<String, String> targetHeaders) throws IOException {
    HttpUrl parsed = HttpUrl.parse(target);
    // URLs that HttpUrl cannot parse, or that carry a user name or password, are refused.
    if (parsed == null || !parsed.username().isEmpty() || !parsed.password().isEmpty()) {
      throw new IOException("Invalid media URL");
    }
    if (targetHeaders == null) throw new IOException("Missing stream headers");

    // The header map is normalised through ServerConfig.headers after being wrapped as JSON, and
    // every root gets a fresh Stream holding those headers.
    Map<String, String> stored = ServerConfig.headers(new JSONObject(targetHeaders));
    Stream stream = new Stream(target, stored);
    String mime = StreamExtractor.mimeType(target);
    // DASH and Smooth Streaming roots are mounted as a directory so relative segment paths resolve
    // under the relay; everything else becomes a single root resource.
    if ("application/dash+xml".equals(mime) || "application/vnd.ms-sstr+xml".equals(mime)) {
      return mount(target, stream);
    }
    return base + register(target, stream, true, false);
  }

  /**
   * Linear scan for dedup: an id is reused only for the same Stream instance, URL and mount flag,
   * so repeated references inside one root's manifests share an id while separate roots never do.
   * New ids are a UUID plus a format suffix (none for mounts).
   */
  private synchronized String register(
      String target, Stream stream, boolean root, boolean mount) throws IOException {
    if (closed) throw new IOException("Playback relay stopped");
    for (Map.Entry<String, Resource> entry : resources.entrySet()) {
      if (entry.getValue().stream == stream
          && entry.getValue().url.equals(target)
          && entry.getValue().mount == mount) {
        return entry.getKey();
      }
    }
    String id = UUID.randomUUID() + (mount ? "" : suffix(target));
    // At 4096 entries, one non-root entry is evicted, starting from the least recently accessed;
    // if every entry is a root, registration fails.
    if (resources.size() >= 4096) {
      Iterator<String> iterator = resources.keySet().iterator();
      while (iterator.hasNext()) {
        if (!roots.contains(iterator.next())) {
          iterator.remove();
          break;
        }
      }
      if (resources.size() >= 4096) throw new IOException("Too many playback resources");
    }
    resources.put(id, new Resource(target, stream, mount));
    if (root || mount) roots.add(id);
    return id;
  }

  private static String suffix(String target) {
    String mime = StreamExtractor.mimeType(target);
    if ("application/x-mpegURL".equals(mime)) return ".m3u8";
    if ("application/dash+xml".equals(mime)) return ".mpd";
    String path = android.net.Uri.parse(target).getPath();
    if (path != null) {
      for (String suffix : new String[] {".mp4", ".webm", ".mkv", ".ts"}) {
        if (path.toLowerCase(Locale.ROOT).endsWith(suffix)) return suffix;
      }
    }
    return ".bin";
  }

  private String mount(String manifest, Stream stream) throws IOException {
    // Preserve URI-template variables such as $Number$ and $Time$ exactly so
    // ExoPlayer can apply its standard DASH/MSS template expansion.
    java.util.List<String> variables = new java.util.ArrayList<>();
    // Each $...$ or {...} marker is replaced by RELAYTEMPLATEn before parsing so HttpUrl cannot
    // re-encode it, and is restored into the final local URL.
    java.util.regex.Matcher markers = java.util.regex.Pattern
        .compile("\\$[^$]+\\$|\\{[^}]+\\}").matcher(manifest);
    StringBuffer template = new StringBuffer();
    while (markers.find()) {
      variables.add(markers.group());
      markers.appendReplacement(template, "RELAYTEMPLATE" + (variables.size() - 1));
    }
    markers.appendTail(template);
    HttpUrl parsed = HttpUrl.parse(template.toString());
    if (parsed == null || !parsed.username().isEmpty() || !parsed.password().isEmpty()) {
      throw new IOException("Invalid manifest URL");
    }
    String origin = parsed
        .newBuilder()
        .encodedPath("/")
        .query(null)
        .fragment(null)
        .build()
        .toString();
    String local = base
        + register(origin, stream, false, true)
        + parsed.encodedPath()
        + (parsed.encodedQuery() == null ? "" : "?" + parsed.encodedQuery());
    for (int i = 0; i < variables.size(); i++) {
      local = local.replace("RELAYTEMPLATE" + i, variables.get(i));
    }
    return local;
  }

  private void serve(Socket socket) {
    try {
      InputStream input = new BufferedInputStream(socket.getInputStream());
      String line = readLine(input);
      String[] parts = line.split(" ");
      // Only a three-token GET or HEAD request line is accepted; anything else gets 405.
      if (parts.length != 3 || (!parts[0].equals("GET") && !parts[0].equals("HEAD"))) {
        reply(socket, 405, "text/plain", new byte[0], "", false);
        return;
      }
      // The prefix is "/<uuid>/" from base.
      String prefix = android.net.Uri.parse(base).getPath();
      if (!parts[1].startsWith(prefix)) {
        reply(socket, 404, "text/plain", new byte[0], "", false);
        return;
      }
      android.net.Uri local = android.net.Uri.parse("http://127.0.0.1" + parts[1]);
      // The first path segment after the prefix is the resource id.
      String encodedRemainder = local.getEncodedPath().substring(prefix.length());
      int split = encodedRemainder.indexOf('/');
      String id = split < 0 ? encodedRemainder : encodedRemainder.substring(0, split);
      Resource resource;
      synchronized (this) {
        resource = resources.get(id);
      }
      // Plain resources are addressed only as "/<uuid>/<id>" and mounts only with a further path,
      // so a slash after the id must match the mount flag. The synchronized get also refreshes the
      // access order that eviction uses.
      if (resource == null || resource.mount != (split >= 0)) {
        reply(socket, 404, "text/plain", new byte[0], "", false);
        return;
      }
      String target = resource.url;
      if (resource.mount) {
        target = HttpUrl.get(resource.url)
            .newBuilder()
            .encodedPath("/" + encodedRemainder.substring(split + 1))
            .encodedQuery(local.getEncodedQuery())
            .build()
            .toString();
      } else if (local.getEncodedQuery() != null) {
        // On plain resources only HLS low-latency query parameters pass: _HLS_msn and _HLS_part
        // with 1 to 18 digits, and _HLS_skip equal to YES or v2. Any other parameter gets 400.
        // Accepted values replace same-named parameters on the stored URL.
        HttpUrl.Builder builder = HttpUrl.parse(target).newBuilder();
        for (String name : local.getQueryParameterNames()) {
          String value = local.getQueryParameter(name);
          boolean numeric = ("_HLS_msn".equals(name) || "_HLS_part".equals(name))
              && value.matches("[0-9]{1,18}");
          boolean skip = "_HLS_skip".equals(name) && ("YES".equals(value) || "v2".equals(value));
          if (!numeric && !skip) {
            reply(socket, 400, "text/plain", new byte[0], "", false);
            return;
          }
          builder.setQueryParameter(name, value);
        }
        target = builder.build().toString();
      }

      String range = "";
      String header;
      int length = line.length();
      // Headers are read up to a blank line, capped at 32 KiB in total (request line included) and
      // about a hundred lines. Only Range is kept, and the last one wins.
      for (int i = 0; true; i++) {
        header = readLine(input);
        length += header.length();
        if (length > 32 * 1024 || i > 100) throw new IOException("Request too large");
        if (header.isEmpty()) break;
        if (header.regionMatches(true, 0, "Range:", 0, 6)) {
          range = header.substring(6).trim();
        }
      }
      lastRequest = SystemClock.elapsedRealtime();
      // A malformed Range is rejected with 416 before any upstream work.
      if (!range.isEmpty() && !validRange(range)) {
        reply(socket, 416, "text/plain", new byte[0], "", false);
        return;
      }
      boolean head = parts[0].equals("HEAD");
      // Resolver streams are read fully into memory through their DataSource. The source's final
      // URI becomes the base for resolving relative manifest entries. The size returned by open is
      // checked, and the read loop enforces the cap again when no length is known.
      if (resource.stream.decoded) {
        DataSource source = resource.stream.factory.createDataSource();
        try {
          if (source.open(new DataSpec.Builder().setUri(target).build()) > MAX_BODY) {
            throw new IOException("Media response too large");
          }
          String decoded = source.getUri() != null ? source.getUri().toString() : target;
          java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
          byte[] buffer = new byte[16 * 1024];
          for (int read; (read = source.read(buffer, 0, buffer.length)) != -1; ) {
            if (closed || read > MAX_BODY - output.size()) {
              throw new IOException("Media response interrupted or too large");
            }
            output.write(buffer, 0, read);
          }
          buffered(socket, output.toByteArray(), decoded, resource.stream, range, head);
        } finally {
          source.close();
        }
      } else {
        forward(socket, target, resource.stream, range, head);
      }
    } catch (IOException | RuntimeException error) {
      // Writes a 502 only if no headers have gone out; otherwise the connection is just closed,
      // cutting the response short.
      try {
        if (!responses.contains(socket)) reply(socket, 502, "text/plain", new byte[0], "", false);
      } catch (IOException ignored) {
      }
    } finally {
      try { socket.close(); } catch (IOException ignored) {}
      clients.remove(socket);
      responses.remove(socket);
      lastRequest = SystemClock.elapsedRealtime();
    }
  }

  /**
   * Checks Range syntax only. "bytes=-500" needs a suffix above zero, "bytes=100-" passes, and
   * "bytes=5-3" fails. "bytes=-" or numbers too long for a long throw NumberFormatException and
   * return false.
   */
  private static boolean validRange(String range) {
    if (!range.matches("bytes=[0-9]*-[0-9]*")) return false;
    String[] parts = range.substring(6).split("-", -1);
    try {
      if (parts[0].isEmpty()) return Long.parseLong(parts[1]) > 0;
      long start = Long.parseLong(parts[0]);
      return parts[1].isEmpty() || Long.parseLong(parts[1]) >= start;
    } catch (NumberFormatException invalid) {
      return false;
    }
  }

  private static boolean hls(String text) {
    // Ignores a byte-order mark and leading whitespace before the #EXTM3U tag.
    return text.replace("\uFEFF", "").trim().startsWith("#EXTM3U");
  }

  private static boolean xml(String text) {
    // True when an MPD or SmoothStreamingMedia element, with or without a namespace prefix,
    // appears anywhere in the text; callers pass only the first 512 characters.
    return text.matches("(?s).*<(?:[\\w]+:)?(?:MPD|SmoothStreamingMedia)(?:\\s|>).*");
  }

  private void forward(Socket socket, String target, Stream stream, String range, boolean head)
      throws IOException {
    Request.Builder builder = new Request.Builder().url(target);
    String mime = StreamExtractor.mimeType(target);
    // Range goes upstream only for URLs not already typed as manifests, because manifests must be
    // fetched whole to be rewritten.
    if (!range.isEmpty()
        && !"application/x-mpegURL".equals(mime)
        && !"application/dash+xml".equals(mime)
        && !"application/vnd.ms-sstr+xml".equals(mime)) {
      builder.header("Range", range);
    }
    Call call = stream.http.newCall(builder.build());
    calls.add(call);
    try (Response response = call.execute()) {
      ResponseBody body = response.body();
      if (body == null) {
        reply(socket, 502, "text/plain", new byte[0], "", false);
        return;
      }
      // peekBody looks at up to 512 bytes without consuming the body that is later streamed.
      String first = response.peekBody(512).string();
      if (response.isSuccessful() && (hls(first) || xml(first))) {
        // A ranged request whose body still turned out to be a manifest covers only part of it, so
        // the whole manifest is fetched again without Range.
        if (response.request().header("Range") != null) {
          forwardManifest(socket, target, stream, range, head);
          return;
        }
        java.io.InputStream manifest = body.byteStream();
        buffered(socket, readBounded(manifest),
            response.request().url().toString(), stream, range, head);
        return;
      }
      // Anything else passes through with the upstream status, type, length and Content-Range. It
      // is copied in 32 KiB chunks and stops when the relay closes; each chunk refreshes
      // lastRequest.
      OutputStream output = socket.getOutputStream();
      MediaType type = body.contentType();
      writeHeaders(socket, response.code(), type == null ? "application/octet-stream" : type.toString(),
          body.contentLength(), response.header("Content-Range", ""));
      if (head) return;
      byte[] buffer = new byte[32 * 1024];
      try (java.io.InputStream media = body.byteStream()) {
        for (int length; !closed && (length = media.read(buffer)) != -1; ) {
          output.write(buffer, 0, length);
          lastRequest = SystemClock.elapsedRealtime();
        }
      }
      output.flush();
    } finally {
      calls.remove(call);
    }
  }

  private void forwardManifest(
      Socket socket, String target, Stream stream, String range, boolean head) throws IOException {
    // Fetch the manifest again without a Range header so it can be rewritten whole.
    Call call = stream.http.newCall(new Request.Builder().url(target).build());
    calls.add(call);
    try (Response response = call.execute()) {
      if (!response.isSuccessful() || response.body() == null) {
        // An upstream failure is passed to the player as its status with an empty body.
        reply(socket, response.code(), "text/plain", new byte[0], "", false);
        return;
      }
      buffered(socket, readBounded(response.body().byteStream()),
          response.request().url().toString(), stream, range, head);
    } finally {
      calls.remove(call);
    }
  }

  /**
   * Enforces the same MAX_BODY cap as decoded reads and aborts as soon as the relay closes.
   */
  private byte[] readBounded(java.io.InputStream input) throws IOException {
    java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    for (int read; (read = input.read(buffer)) != -1; ) {
      if (closed || read > MAX_BODY - output.size()) throw new IOException("Manifest response too large");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  private void buffered(
      Socket socket, byte[] data, String target, Stream stream, String range, boolean head)
      throws IOException {
    // The format is detected from the first 512 bytes decoded as UTF-8.
    String first = new String(
        data, 0, Math.min(data.length, 512), java.nio.charset.StandardCharsets.UTF_8);
    byte[] body;
    String contentType;
    if (hls(first)) {
      body = rewrite(new String(data, java.nio.charset.StandardCharsets.UTF_8), target, stream)
          .getBytes(java.nio.charset.StandardCharsets.UTF_8);
      contentType = "application/vnd.apple.mpegurl";
    } else if (xml(first)) {
      // DASH and Smooth Streaming URLs are rewritten by RelayXml, with every URL mounted under
      // this Stream.
      body = RelayXml.rewrite(data, target, value -> mount(value, stream));
      contentType = "application/xml";
    } else {
      body = data;
      contentType = "application/octet-stream";
    }

    String contentRange = "";
    int status = 200;
    if (!range.isEmpty()) {
      long[] bounds = range(range, body.length);
      if (bounds == null) {
        reply(socket, 416, "text/plain", new byte[0], "bytes */" + body.length, head);
        return;
      }
      status = 206;
      contentRange = "bytes " + bounds[0] + "-" + bounds[1] + "/" + body.length;
      body = java.util.Arrays.copyOfRange(body, (int) bounds[0], (int) bounds[1] + 1);
    }
    reply(socket, status, contentType, body, contentRange, head);
  }

  private String rewrite(String text, String manifestUrl, Stream stream) throws IOException {
    StringBuilder output = new StringBuilder();
    // The BOM is dropped and CRLF becomes LF. Blank and tag lines have only their URI="..."
    // attributes replaced, and every other line is treated as one URI.
    for (String line : text.replace("\uFEFF", "").split("\\r?\\n")) {
      if (line.trim().isEmpty() || line.startsWith("#")) {
        java.util.regex.Matcher matcher = URI_ATTRIBUTE.matcher(line);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
          String local = local(manifestUrl, matcher.group(1), stream);
          // quoteReplacement keeps any $ or backslash in the local URL from being read as group
          // references.
          matcher.appendReplacement(replaced,
              java.util.regex.Matcher.quoteReplacement("URI=\"" + local + "\""));
        }
        matcher.appendTail(replaced);
        line = replaced.toString();
      } else {
        line = local(manifestUrl, line.trim(), stream);
      }
      output.append(line).append('\n');
    }
    return output.toString();
  }

  private String local(String manifestUrl, String value, Stream stream) throws IOException {
    // data: URIs are left inline. Others are resolved against the manifest's own URL, must carry
    // no user name or password, and may not drop from HTTPS to HTTP. They become plain, non-root
    // resources sharing the parent's Stream.
    if (value.startsWith("data:")) return value;
    HttpUrl parent = HttpUrl.parse(manifestUrl);
    HttpUrl resolved = parent == null ? null : parent.resolve(value);
    if (resolved == null || !resolved.username().isEmpty() || !resolved.password().isEmpty()) {
      throw new IOException("Invalid playlist URI");
    }
    if (parent.isHttps() && !resolved.isHttps()) {
      throw new IOException("Refusing playlist downgrade");
    }
    return base + register(resolved.toString(), stream, false, false);
  }

  /**
   * Turns a Range header into inclusive bounds clamped to size. For size 1000, "bytes=200-" gives
   * [200,999], "bytes=-5000" gives [0,999] and "bytes=500-2000" gives [500,999]. "bytes=1000-" and
   * an empty body give null.
   */
  static long[] range(String header, int size) {
    if (!header.matches("bytes=[0-9]*-[0-9]*") || size == 0) return null;
    String[] parts = header.substring(6).split("-", -1);
    try {
      long start = parts[0].isEmpty()
          ? Math.max(0, size - Long.parseLong(parts[1])) : Long.parseLong(parts[0]);
      long end = parts[0].isEmpty() || parts[1].isEmpty()
          ? size - 1L : Math.min(size - 1L, Long.parseLong(parts[1]));
      return start < size && start <= end ? new long[] {start, end} : null;
    } catch (NumberFormatException invalid) {
      return null;
    }
  }

  /**
   * Reads one byte at a time up to LF, drops CR, and caps the line at 8 KiB. A stream ending
   * before LF throws EOFException, which serve turns into 502.
   */
  private static String readLine(InputStream input) throws IOException {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    int value;
    while ((value = input.read()) != -1 && value != '\n') {
      if (bytes.size() >= 8 * 1024) throw new IOException("Request line too long");
      if (value != '\r') bytes.write(value);
    }
    if (value == -1) throw new java.io.EOFException();
    return bytes.toString("US-ASCII");
  }

  private void reply(
      Socket socket, int status, String type, byte[] body, String contentRange, boolean head)
      throws IOException {
    OutputStream output = socket.getOutputStream();
    // Content-Length is the full body length even for HEAD, where the body itself is not sent.
    writeHeaders(socket, status, type, body.length, contentRange);
    if (!head) output.write(body);
    output.flush();
  }

  private void writeHeaders(Socket socket, int status, String type, long length,
      String contentRange) throws IOException {
    OutputStream output = socket.getOutputStream();
    // Type and Content-Range may hold only printable ASCII, so upstream values containing CR or LF
    // cannot add header lines.
    if (!type.matches("[\\x20-\\x7E]*") || !contentRange.matches("[\\x20-\\x7E]*")) {
      throw new IOException("Invalid upstream response header");
    }
    // A negative length, meaning unknown upstream, omits Content-Length. Connection: close holds
    // because each socket serves exactly one request.
    String response = "HTTP/1.1 " + status + " Response\r\nContent-Type: " + type
        + (length < 0 ? "" : "\r\nContent-Length: " + length)
        + "\r\nConnection: close\r\nCache-Control: no-store\r\n"
        + "Accept-Ranges: bytes\r\n"
        + (contentRange.isEmpty() ? "" : "Content-Range: " + contentRange + "\r\n") + "\r\n";
    // Marks the socket as committed before writing, so a failure after this point never triggers a
    // second status line.
    responses.add(socket);
    output.write(response.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    output.flush();
  }

  @Override
  public void close() {
    // Shutdown order: the flag stops the loops, closing the listener unblocks accept, closing
    // clients unblocks blocked reads, cancelling calls aborts upstream I/O, and shutdownNow
    // interrupts workers. After the maps are cleared, register refuses new ids.
    closed = true;
    try { listener.close(); } catch (IOException ignored) {}
    synchronized (clients) {
      for (Socket socket : clients) {
        try { socket.close(); } catch (IOException ignored) {}
      }
    }
    synchronized (calls) {
      for (Call call : calls) call.cancel();
    }
    workers.shutdownNow();
    synchronized (this) {
      resources.clear();
      roots.clear();
    }
  }

  /**
   * Upstream settings shared by a root and every resource reached from it. decoded is chosen from
   * the root URL alone, the DataSource factory exists only for resolver URLs, and the OkHttp
   * client carries the root's headers for forwarded requests.
   */
  private static final class Stream {
    final boolean decoded;
    final DataSource.Factory factory;
    final OkHttpClient http;

    Stream(String first, Map<String, String> headers) {
      decoded = PlaybackRelay.needsRelay(first);
      factory = decoded ? PlaybackRelay.mediaFactory(first, headers) : null;
      http = StreamHttp.client(headers, first);
    }
  }

  /**
   * url is the full remote URL for a plain resource, or the scheme-host-port origin for a mount.
   */
  private static final class Resource {
    final String url;
    final Stream stream;
    final boolean mount;

    Resource(String url, Stream stream, boolean mount) {
      this.url = url;
      this.stream = stream;
      this.mount = mount;
    }
  }
}
