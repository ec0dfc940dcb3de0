/*
 * Wraps an upstream Media3 DataSource so that each open either passes the response straight
 * through or reads it whole, converts it and serves the result from memory. open picks the path:
 * URLs that the resolver flags as JSON manifests become an HLS media playlist through
 * jsonPlaylist. Otherwise the first 8 or 12 bytes are sniffed into prefix to detect a PNG or
 * RIFF/WebP container, and decodePng or decodeWebp extracts the MPEG-TS inside it. Other responses
 * keep streaming from upstream, and read replays the sniffed prefix first. All per-open state
 * lives in fields that close resets, so open always begins by calling close.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extracts MPEG-TS bytes from PNG- and WebP-wrapped Sportsbite segments and turns AuraSports
 * JSON snapshots into HLS playlists.
 */
public final class SportsbiteDataSource implements DataSource {

    /**
     * The standard PNG signature. unwrapPngTs compares it byte by byte, while open checks the same
     * bytes as two big-endian ints.
     */
    private static final byte[] PNG_SIGNATURE = {
        (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
    };
    /**
     * Marker that must fill the first eight bytes of the RGB stream in the pixel-carrier path of
     * decodePng. Any mismatch rejects the segment.
     */
    private static final byte[] PIXEL_MAGIC = {0x54, 0x49, 0x4b, 0x54, 0x49, 0x4b, 0x50, 0x58};
    /**
     * Cap on decompressed TS bytes. It is checked before each write, so the output buffer never
     * grows past it.
     */
    private static final int MAX_TS_BYTES = 16 * 1024 * 1024;
    /**
     * Applied both to the declared content length and to the bytes actually read, because upstream
     * may report C.LENGTH_UNSET.
     */
    private static final int MAX_JSON_BYTES = 512 * 1024;
    private static final int MAX_PNG_BYTES = 8 * 1024 * 1024;
    private static final int MAX_GZIP_BYTES = 8 * 1024 * 1024;
    /**
     * Checked before the full bitmap decode. Each side may reach 8192, but the pixel cap limits
     * the area: 2048x2048 = 4,194,304 passes, while 4096x2048 = 8,388,608 fails.
     */
    private static final int MAX_DIMENSION = 8192;
    private static final int MAX_PIXELS = 4 * 1024 * 1024;
    /**
     * 2^53 - 1, the largest integer a double holds exactly, so the whole-number test in integer
     * stays exact up to this bound.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    private final DataSource upstream;
    /**
     * Twelve bytes cover the 8-byte PNG signature and the RIFF header plus the WebP form type.
     */
    private final byte[] prefix = new byte[12];

    /**
     * prefixLength counts the valid sniffed bytes. prefixPosition counts how many of them read has
     * already replayed in pass-through mode.
     */
    private int prefixLength;
    private int prefixPosition;
    /**
     * Non-null only while a converted payload is being served. read checks it before anything
     * else.
     */
    private byte[] decoded;
    private int readPosition;
    private int readLimit;
    /**
     * Set before upstream.open is called, so a close after a failed open still closes upstream.
     */
    private boolean upstreamOpen;
    private Uri responseUri;
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();

    private SportsbiteDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Clears anything left over from an earlier open.
        close();
        // A converted payload can only be produced from the whole resource, and positions refer to
        // decoded bytes. A ranged request is therefore widened upstream, and the range is applied
        // to decoded later.
        boolean rewrittenRequest = dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET;
        DataSpec upstreamSpec = rewrittenRequest
                ? dataSpec.buildUpon().setPosition(0L).setLength(C.LENGTH_UNSET).build()
                : dataSpec;
        try {
            long contentLength = openUpstream(upstreamSpec);
            byte[] payload;
            // The choice depends on the requested URI, not on the response URI after redirects.
            if (AuraSportsStreamResolver.isJsonManifestUrl(dataSpec.uri.toString())) {
                if (contentLength > MAX_JSON_BYTES) {
                    throw new IOException("AuraSports snapshot is too large");
                }
                payload = jsonPlaylist(readEncoded(MAX_JSON_BYTES, "AuraSports snapshot"));
            } else {
                // Loops because one upstream read may return fewer bytes than asked for.
                while (prefixLength < PNG_SIGNATURE.length) {
                    int count = upstream.read(
                            prefix,
                            prefixLength,
                            PNG_SIGNATURE.length - prefixLength);
                    if (count == C.RESULT_END_OF_INPUT) {
                        break;
                    }
                    prefixLength += count;
                }
                boolean png = prefixLength == PNG_SIGNATURE.length
                        && readInt(prefix, 0) == 0x89504e47
                        && readInt(prefix, 4) == 0x0d0a1a0a;
                // RIFF is only tested when exactly eight bytes arrived. The WebP form type then
                // needs four more bytes.
                boolean webp = !png
                        && prefixLength == 8
                        && readInt(prefix, 0) == 0x52494646;
                while (webp && prefixLength < prefix.length) {
                    int count = upstream.read(prefix, prefixLength, prefix.length - prefixLength);
                    if (count == C.RESULT_END_OF_INPUT) {
                        break;
                    }
                    prefixLength += count;
                }
                // Recomputed so that WebP also requires all 12 bytes and the form type at offset
                // 8.
                webp = prefixLength == 12 && readInt(prefix, 8) == 0x57454250;
                if (!png && !webp) {
                    // The widened upstream request began at offset 0, so it is reopened with the
                    // caller's range. The sniffed bytes are dropped because they belong to offset
                    // 0. An unranged request keeps them, and read replays them.
                    if (rewrittenRequest) {
                        closeUpstream();
                        prefixLength = 0;
                        return openUpstream(dataSpec);
                    }
                    return contentLength;
                }
                if (contentLength > MAX_PNG_BYTES) {
                    throw new IOException("Image-wrapped segment is too large");
                }
                // readEncoded puts the sniffed prefix in front of the rest of the body, and the
                // size limit covers both.
                byte[] encoded = readEncoded(MAX_PNG_BYTES, "Image-wrapped segment");
                payload = png ? decodePng(encoded) : decodeWebp(encoded);
            }
            decoded = payload;
            // Cleared so read serves only decoded and never replays image bytes.
            prefixLength = 0;
            // A position equal to the length is allowed and gives an empty window. For example,
            // with 376 decoded bytes, position 188 and length unset, the window is 188..376 and
            // open returns 188.
            if (dataSpec.position > decoded.length) {
                throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
            }
            readPosition = (int) dataSpec.position;
            long available = decoded.length - readPosition;
            int length = dataSpec.length == C.LENGTH_UNSET
                    ? (int) available
                    : (int) Math.min(available, dataSpec.length);
            readLimit = readPosition + length;
            return dataSpec.length == C.LENGTH_UNSET ? available : dataSpec.length;
        } catch (IOException | RuntimeException | OutOfMemoryError exception) {
            try {
                close();
            } catch (IOException closeException) {
                exception.addSuppressed(closeException);
            }
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            throw new IOException("Invalid Sportsbite segment", exception);
        }
    }

    /**
     * For the listed CDN host and its subdomains, Referer and Cookie headers are removed
     * regardless of case. The spec is rebuilt only if the header count actually dropped. The
     * response URI and headers are recorded once upstream opens.
     */
    private long openUpstream(DataSpec dataSpec) throws IOException {
        String host = dataSpec.uri.getHost();
        if (host != null && (host.equalsIgnoreCase("tiktokcdn-us.com")
                || host.toLowerCase(Locale.ROOT).endsWith(".tiktokcdn-us.com")
                || host.equalsIgnoreCase("tiktokcdn.com")
                || host.toLowerCase(Locale.ROOT).endsWith(".tiktokcdn.com"))) {
            Map<String, String> headers = new LinkedHashMap<>(dataSpec.httpRequestHeaders);
            // Iterates the original map's keys while removing from the copy, so the loop never
            // modifies the map it walks.
            for (String header : dataSpec.httpRequestHeaders.keySet()) {
                if ("Referer".equalsIgnoreCase(header) || "Cookie".equalsIgnoreCase(header)) {
                    headers.remove(header);
                }
            }
            if (headers.size() != dataSpec.httpRequestHeaders.size()) {
                dataSpec = dataSpec.buildUpon().setHttpRequestHeaders(headers).build();
            }
        }
        upstreamOpen = true;
        long length = upstream.open(dataSpec);
        responseUri = upstream.getUri();
        responseHeaders = upstream.getResponseHeaders();
        return length;
    }

    /**
     * Buffers the prefix plus the rest of the body up to limit, then closes upstream so later
     * reads can only come from decoded.
     */
    private byte[] readEncoded(int limit, String label) throws IOException {
        ByteArrayOutputStream encodedOutput = new ByteArrayOutputStream();
        encodedOutput.write(prefix, 0, prefixLength);
        byte[] buffer = new byte[8192];
        int count;
        while ((count = upstream.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            // Written as a subtraction so the total never passes limit and the check cannot
            // overflow. For example, with a limit of 524288 and 520000 bytes held, a count of 8192
            // exceeds the remaining 4288 and throws.
            if (count > limit - encodedOutput.size()) {
                throw new IOException(label + " is too large");
            }
            encodedOutput.write(buffer, 0, count);
        }
        closeUpstream();
        return encodedOutput.toByteArray();
    }

    /**
     * Emits an HLS version 3 playlist. The first segment supplies MEDIA-SEQUENCE and
     * DISCONTINUITY-SEQUENCE, and each later rise in cc adds a DISCONTINUITY tag. For example, sn
     * 10/cc 2/6.0 then sn 11/cc 3/5.5 gives sequence 10, discontinuity sequence 2, "#EXTINF:6,",
     * then "#EXT-X-DISCONTINUITY" and "#EXTINF:5.5,".
     */
    private static byte[] jsonPlaylist(byte[] snapshotBytes) throws IOException {
        try {
            JSONObject snapshot = new JSONObject(new String(snapshotBytes, StandardCharsets.UTF_8));
            if (integer(snapshot, "schema_version", 1) != 1) {
                throw new IOException("Invalid AuraSports snapshot schema");
            }
            // The bound of 30 keeps target_duration at 30 or less. Zero is rejected on the next
            // check, and the window must hold 1 to 128 segments.
            long targetDuration = integer(snapshot, "target_duration", 30);
            JSONArray segments = snapshot.getJSONArray("segments");
            if (targetDuration == 0 || segments.length() == 0 || segments.length() > 128) {
                throw new IOException("Invalid AuraSports snapshot window");
            }
            StringBuilder playlist = new StringBuilder()
                    .append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                    .append(targetDuration)
                    .append('\n');
            long previousSequence = -1;
            long previousDiscontinuity = -1;
            for (int index = 0; index < segments.length(); index++) {
                JSONObject segment = segments.getJSONObject(index);
                long sequence = integer(segment, "sn", MAX_SAFE_INTEGER);
                long discontinuity = integer(segment, "cc", MAX_SAFE_INTEGER);
                // get throws JSONException when the key is missing. The catch below turns that
                // into an IOException.
                Object durationValue = segment.get("duration");
                double duration = durationValue instanceof Number
                        ? ((Number) durationValue).doubleValue()
                        : Double.NaN;
                URI segmentUri = new URI(segment.getString("url"));
                // Each duration must lie in (0, 30] and must not round above the target. With a
                // target of 6, 6.4 passes and 6.5 rounds to 7 and fails.
                boolean validDuration = !Double.isNaN(duration)
                        && !Double.isInfinite(duration)
                        && duration > 0
                        && duration <= 30
                        && Math.round(duration) <= targetDuration;
                // Only https URLs with a host are accepted, with no user info, no fragment, and no
                // port other than the default or 443.
                boolean validUri = "https".equalsIgnoreCase(segmentUri.getScheme())
                        && segmentUri.getHost() != null
                        && segmentUri.getRawUserInfo() == null
                        && segmentUri.getRawFragment() == null
                        && (segmentUri.getPort() == -1 || segmentUri.getPort() == 443);
                // sn must rise by exactly one per segment. cc may stay the same or grow by one.
                boolean sequenceAdvanced = index == 0 || sequence == previousSequence + 1;
                boolean discontinuityEvolved = index == 0
                        || (discontinuity >= previousDiscontinuity
                        && discontinuity <= previousDiscontinuity + 1);
                if (!validDuration || !validUri || !sequenceAdvanced || !discontinuityEvolved) {
                    throw new IOException("Invalid AuraSports snapshot segment");
                }
                if (index == 0) {
                    playlist.append("#EXT-X-MEDIA-SEQUENCE:")
                            .append(sequence)
                            .append("\n#EXT-X-DISCONTINUITY-SEQUENCE:")
                            .append(discontinuity)
                            .append('\n');
                } else if (discontinuity != previousDiscontinuity) {
                    playlist.append("#EXT-X-DISCONTINUITY\n");
                }
                // Fixed-point text without exponent or trailing zeros.
                String durationText = BigDecimal.valueOf(duration)
                        .stripTrailingZeros()
                        .toPlainString();
                playlist.append("#EXTINF:").append(durationText).append(",\n")
                        .append(segmentUri).append('\n');
                previousSequence = sequence;
                previousDiscontinuity = discontinuity;
            }
            return playlist.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | URISyntaxException exception) {
            throw new IOException("Invalid AuraSports snapshot", exception);
        }
    }

    /**
     * Accepts any JSON number that is whole and within [0, maximum]. 4.0 returns 4, while 4.5, -1
     * or the string "4" throw. longValue is exact here because of the bound.
     */
    private static long integer(JSONObject object, String name, long maximum)
            throws JSONException, IOException {
        Object value = object.get(name);
        double number = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
        if (Double.isNaN(number) || Double.isInfinite(number) || number < 0
                || number > maximum || number != Math.floor(number)) {
            throw new IOException("Invalid AuraSports snapshot " + name);
        }
        return ((Number) value).longValue();
    }

    /**
     * Walks RIFF chunks from offset 12 and returns the payload of the first EXIF chunk, which must
     * look like TS. Odd chunk lengths get one pad byte, so a 375-byte chunk advances 8 + 376
     * bytes.
     */
    private static byte[] decodeWebp(byte[] webp) throws IOException {
        // RIFF chunk lengths are little-endian and unsigned; padded lengths are checked
        // against the remaining bytes before use.
        if ((Integer.reverseBytes(readInt(webp, 4)) & 0xffffffffL) != webp.length - 8) {
            throw new IOException("Invalid WebP container length");
        }
        for (int offset = 12; offset <= webp.length - 8;) {
            long chunkLength = Integer.reverseBytes(readInt(webp, offset + 4)) & 0xffffffffL;
            int dataOffset = offset + 8;
            long paddedLength = chunkLength + (chunkLength & 1L);
            // This bound also keeps chunkLength within int range before the cast and keeps the
            // copy inside the array.
            if (paddedLength > webp.length - dataOffset) {
                throw new IOException("Invalid WebP chunk length");
            }
            int dataLength = (int) chunkLength;
            if (readInt(webp, offset) == 0x45584946) {
                if (!looksLikeTs(webp, dataOffset, dataLength)) {
                    throw new IOException("Invalid WebP TS payload");
                }
                return Arrays.copyOfRange(webp, dataOffset, dataOffset + dataLength);
            }
            offset = dataOffset + (int) paddedLength;
        }
        throw new IOException("WebP TS payload is missing");
    }

    /**
     * First tries TS stored directly in PNG chunks. Otherwise it decodes the image and reads three
     * RGB bytes per pixel in row-major order, with alpha ignored: eight marker bytes, a 4-byte
     * big-endian gzip length, then the gzip data, which is inflated to TS.
     */
    static byte[] decodePng(byte[] png) throws IOException {
        if (png.length > MAX_PNG_BYTES) {
            throw new IOException("Sportsbite PNG segment is too large");
        }
        byte[] direct = unwrapPngTs(png);
        if (direct != null) {
            return direct;
        }
        // The bounds-only pass reads just the header, so the size checks run before any pixel
        // memory is allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
        if (!"image/png".equals(bounds.outMimeType)
                || bounds.outWidth <= 0
                || bounds.outHeight <= 0
                || bounds.outWidth > MAX_DIMENSION
                || bounds.outHeight > MAX_DIMENSION
                || (long) bounds.outWidth * bounds.outHeight > MAX_PIXELS) {
            throw new IOException("Invalid Sportsbite PNG dimensions");
        }
        // Disabling density scaling and premultiplication keeps the stored RGB values unchanged,
        // even for pixels that are not opaque.
        bounds.inJustDecodeBounds = false;
        bounds.inScaled = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bounds.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
        if (bitmap == null) {
            throw new IOException("Invalid Sportsbite PNG segment");
        }
        byte[] gzip;
        try {
            // For example, a 100x100 bitmap carries 30000 bytes, leaving at most 29988 after the
            // 12-byte header.
            long carrierBytes = (long) bitmap.getWidth() * bitmap.getHeight() * 3;
            if (carrierBytes < 12) {
                throw new IOException("Sportsbite PNG payload is missing");
            }
            int[] row = new int[bitmap.getWidth()];
            byte[] header = new byte[12];
            readRgb(bitmap, row, 0, header);
            for (int index = 0; index < PIXEL_MAGIC.length; index++) {
                if (header[index] != PIXEL_MAGIC[index]) {
                    throw new IOException("Invalid Sportsbite pixel payload");
                }
            }
            long expectedPayload = ((long) (header[8] & 0xff) << 24)
                    | ((long) (header[9] & 0xff) << 16)
                    | ((long) (header[10] & 0xff) << 8)
                    | (header[11] & 0xff);
            // The minimum of 2 guarantees that the two gzip magic bytes checked below exist.
            if (expectedPayload < 2 || expectedPayload > MAX_GZIP_BYTES
                    || expectedPayload > carrierBytes - 12) {
                throw new IOException("Invalid Sportsbite gzip payload length");
            }
            gzip = new byte[(int) expectedPayload];
            // Pixel 4 follows the header because 12 bytes fill exactly four pixels.
            readRgb(bitmap, row, 4, gzip);
        } finally {
            // The pixels are released on success and failure alike. gzip has already been copied
            // out.
            bitmap.recycle();
        }
        if (gzip[0] != 0x1f || (gzip[1] & 0xff) != 0x8b) {
            throw new IOException("Invalid Sportsbite gzip payload");
        }
        ByteArrayOutputStream packetOutput = new ByteArrayOutputStream();
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (count > MAX_TS_BYTES - packetOutput.size()) {
                    throw new IOException("Sportsbite TS segment is too large");
                }
                packetOutput.write(buffer, 0, count);
            }
        }
        byte[] packets = packetOutput.toByteArray();
        if (!looksLikeTs(packets, 0, packets.length)) {
            throw new IOException("Invalid Sportsbite TS payload");
        }
        return packets;
    }

    /**
     * Throws on a bad signature. Returns IDAT data that forms TS, or bytes trailing an empty IEND
     * chunk that form TS. Returns null otherwise, which sends decodePng to the pixel path.
     */
    private static byte[] unwrapPngTs(byte[] png) throws IOException {
        if (png.length < PNG_SIGNATURE.length) {
            throw new IOException("Invalid Sportsbite PNG segment");
        }
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (png[index] != PNG_SIGNATURE[index]) {
                throw new IOException("Invalid Sportsbite PNG segment");
            }
        }
        int offset = PNG_SIGNATURE.length;
        // Chunk lengths that are negative or run past the buffer are rejected before they are
        // used as offsets.
        while (offset + 12L <= png.length) {
            int length = readInt(png, offset);
            // Each chunk spends 12 bytes on length, type and CRC, so this ensures the whole chunk,
            // CRC included, fits in the buffer.
            if (length < 0 || length > png.length - offset - 12) {
                throw new IOException("Invalid Sportsbite PNG chunk length");
            }
            int type = readInt(png, offset + 4);
            int data = offset + 8;
            if (type == 0x49454e44) {
                // Points just past the IEND CRC, where any trailing bytes begin.
                int iend = data + length + 4;
                if (length == 0
                        && looksLikeTs(png, iend, png.length - iend)) {
                    return Arrays.copyOfRange(png, iend, png.length);
                }
                return null;
            }
            if (type == 0x49444154 && looksLikeTs(png, data, length)) {
                return Arrays.copyOfRange(png, data, data + length);
            }
            offset = data + length + 4;
        }
        return null;
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian; each signed byte is masked before shifting.
        return ((data[offset] & 0xff) << 24)
                | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }

    /**
     * Length must be a positive multiple of 188, and each packet must begin with sync byte 0x47.
     * For example, 376 bytes tests data[offset] and data[offset + 188]. Nothing beyond the sync
     * bytes is validated.
     */
    private static boolean looksLikeTs(byte[] data, int offset, int length) {
        if (length <= 0 || length % 188 != 0) {
            return false;
        }
        for (int index = offset; index < offset + length; index += 188) {
            if (data[index] != 0x47) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies bytes out of the pixel stream starting at pixelIndex, one row at a time, taking R, G,
     * B from high to low. The copy may stop in the middle of a pixel. For example, width 3 and
     * pixelIndex 4 start at x = 1, y = 1.
     */
    private static void readRgb(Bitmap bitmap, int[] row, int pixelIndex, byte[] output) {
        int width = bitmap.getWidth();
        int x = pixelIndex % width;
        int y = pixelIndex / width;
        int outputIndex = 0;
        while (outputIndex < output.length) {
            bitmap.getPixels(row, 0, width, 0, y++, width, 1);
            for (; x < width && outputIndex < output.length; x++) {
                int rgb = row[x];
                for (int shift = 16; shift >= 0 && outputIndex < output.length;
                     shift -= 8, outputIndex++) {
                    output[outputIndex] = (byte) (rgb >> shift);
                }
            }
            // Every row after the first starts at column 0.
            x = 0;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (decoded != null) {
            if (readPosition >= readLimit) {
                return C.RESULT_END_OF_INPUT;
            }
            int count = Math.min(length, readLimit - readPosition);
            System.arraycopy(decoded, readPosition, buffer, offset, count);
            readPosition += count;
            return count;
        }
        // Pass-through mode must hand back the sniffed bytes before any further upstream data, or
        // the stream would lose its first bytes.
        if (prefixPosition < prefixLength) {
            int count = Math.min(length, prefixLength - prefixPosition);
            System.arraycopy(prefix, prefixPosition, buffer, offset, count);
            prefixPosition += count;
            return count;
        }
        if (!upstreamOpen) {
            throw new IOException("Sportsbite data source is not open");
        }
        return upstream.read(buffer, offset, length);
    }

    @Nullable
    @Override
    public Uri getUri() {
        return responseUri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * The flag is cleared before closing, so a second call does nothing even if upstream.close
     * threw.
     */
    private void closeUpstream() throws IOException {
        if (!upstreamOpen) {
            return;
        }
        upstreamOpen = false;
        upstream.close();
    }

    @Override
    public void close() throws IOException {
        // The finally block resets all per-open state even when closing upstream fails.
        try {
            closeUpstream();
        } finally {
            decoded = null;
            readPosition = 0;
            readLimit = 0;
            prefixLength = 0;
            prefixPosition = 0;
            responseUri = null;
            responseHeaders = Collections.emptyMap();
        }
    }

    /**
     * Gives every created source its own fresh upstream source from the wrapped factory.
     */
    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;

        public Factory(DataSource.Factory upstream) {
            this.upstream = upstream;
        }

        @Override
        public DataSource createDataSource() {
            return new SportsbiteDataSource(upstream.createDataSource());
        }
    }
}
