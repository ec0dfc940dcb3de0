/*
 * Extracts an HLS URL hidden in a player page as an array of [order, Base64] pairs. decode finds
 * the array name declared next to an empty playbackURL and parses its later assignment as JSON.
 * Each Base64 entry is reduced to its digits to give one number per character. The numbers are
 * sorted by order and shifted by one offset so that the first becomes 'h', then accepted only if
 * every character is printable ASCII.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class StreamXPlaybackDecoder {
  /**
   * Captures the identifier declared as an empty array right after playbackURL is set to an empty
   * string.
   */
  private static final Pattern ARRAY_NAME_PATTERN = Pattern.compile(
      "playbackURL\\s*=\\s*[\\\"']{2}\\s*,\\s*([A-Za-z_$][\\w$]*)\\s*=\\s*\\[\\]");
  private static final Pattern NON_DIGITS = Pattern.compile("\\D");
  private static final String[] URL_PREFIXES = {"https://", "http://"};

  private StreamXPlaybackDecoder() {
  }

  public static String decode(String html) throws Exception {
    if (html == null || html.trim().isEmpty()) {
      throw new IllegalStateException("StreamX returned an empty player page");
    }
    Matcher names = ARRAY_NAME_PATTERN.matcher(html);
    if (!names.find()) {
      throw new IllegalStateException("StreamX playback payload was not found");
    }
    // The lookbehind stops a longer identifier that ends with the same name from matching; the
    // lazy DOTALL match ends at the first "]]" followed by a semicolon.
    Pattern arrayPattern = Pattern.compile(
        "(?<![\\w$])" + Pattern.quote(names.group(1))
            + "\\s*=\\s*(\\[\\s*\\[.*?\\]\\s*\\])\\s*;",
        Pattern.DOTALL);
    Matcher chunksMatcher = arrayPattern.matcher(html);
    // The search starts after the declaration, so its empty [] is skipped.
    if (!chunksMatcher.find(names.end())) {
      throw new IllegalStateException("StreamX playback chunks were not found");
    }

    JSONArray source = new JSONArray(chunksMatcher.group(1));
    ArrayList<Chunk> chunks = new ArrayList<>();
    for (int i = 0; i < source.length(); i++) {
      JSONArray pair = source.optJSONArray(i);
      if (pair == null || pair.length() < 2) continue;
      String encoded = pair.optString(1, "").trim();
      if (encoded.isEmpty()) continue;
      byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
      // Non-digit characters are removed, so decoded text "x1 23" gives 123; more than 18 digits
      // can overflow parseLong and throw.
      String numeric = NON_DIGITS.matcher(new String(decoded, StandardCharsets.UTF_8))
          .replaceAll("");
      if (!numeric.isEmpty()) {
        // A missing order falls back to the array index.
        chunks.add(new Chunk(pair.optInt(0, i), Long.parseLong(numeric)));
      }
    }
    if (chunks.size() < URL_PREFIXES[0].length()) {
      throw new IllegalStateException("StreamX playback payload is incomplete");
    }
    // List.sort is stable, so chunks with equal order keep their input order.
    chunks.sort(Comparator.comparingInt((Chunk chunk) -> chunk.order));
    for (String scheme : URL_PREFIXES) {
      // Both prefixes start with 'h', so the offset is the same in both passes: a first value of
      // 204 gives offset 100, and 216 then decodes to 't'.
      long offset = chunks.get(0).value - scheme.charAt(0);
      StringBuilder decodedUrl = new StringBuilder(chunks.size());
      boolean valid = true;
      for (Chunk chunk : chunks) {
        long codePoint = chunk.value - offset;
        if (codePoint < 32 || codePoint > 126) {
          valid = false;
          break;
        }
        decodedUrl.append((char) codePoint);
      }
      String url = decodedUrl.toString();
      // The second pass differs only in the prefix it checks, so an http URL is returned only when
      // it fails the https check.
      if (valid && url.startsWith(scheme) && url.contains(".m3u8")) return url;
    }
    throw new IllegalStateException("StreamX playback URL could not be decoded");
  }

  private static final class Chunk {
    final int order;
    final long value;

    Chunk(int order, long value) {
      this.order = order;
      this.value = value;
    }
  }
}
