/*
 * Turns a StreamFree embed page into a signed HLS playlist URL with two requests. resolve checks
 * the embed path, fetches the page, takes the key path from its sfFetch call, fetches that key
 * JSON and gives both bodies to streamUrl. streamUrl either returns the key's external URL or
 * builds a playlist path from the server name, the stream key, the QUALITY and SOURCE_SUFFIX
 * constants and the signing values in the page. get records its open connection in a volatile
 * field so cancel can stop it from another thread.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** StreamFree extractor. */
public final class StreamFreeStreamResolver
{
	/**
	 * Group 2 keeps the /get-stream-key/ prefix, which streamUrl strips to get the stream key; for
	 * example, /get-stream-key/abc gives abc.
	 */
	private static final Pattern KEY_PATH = Pattern.compile(
	        "\\bsfFetch\\s*\\(\\s*(['\"])(/get-stream-key/" +
	                "[A-Za-z0-9_-]{1,2048})\\1\\s*\\)");

	/**
	 * Only these four qualities pass, and the captured value also selects the entry in the signing
	 * table.
	 */
	private static final Pattern QUALITY = Pattern.compile(
	        "\\bconst\\s+QUALITY\\s*=\\s*(['\"])" +
	                "(540p|720p|1080p|2160p)\\1\\s*;");

	/**
	 * The suffix may be empty, so const SOURCE_SUFFIX = ''; still matches.
	 */
	private static final Pattern SUFFIX = Pattern.compile(
	        "\\bconst\\s+SOURCE_SUFFIX\\s*=\\s*(['\"])" +
	                "([A-Za-z0-9_-]{0,64})\\1\\s*;");

	/**
	 * Group 2 must equal the stream key. The expression must be the literal plus QUALITY plus
	 * SOURCE_SUFFIX, the same order in which streamUrl concatenates them.
	 */
	private static final Pattern VARIANT = Pattern.compile(
	        "\\bconst\\s+VARIANT\\s*=\\s*(['\"])" +
	                "([A-Za-z0-9_-]{1,2048})\\1\\s*\\+\\s*QUALITY\\s*" +
	                "\\+\\s*SOURCE_SUFFIX\\s*;");

	/**
	 * [^;]+ ends at the first semicolon, so a table containing one does not match.
	 */
	private static final Pattern TOKENS = Pattern.compile(
	        "\\bconst\\s+_0x\\s*=\\s*(\\{[^;]+\\})\\s*;");

	private static final int MAX_HTML_BYTES = 512 * 1024;
	/**
	 * Bounds both the key response and the signing table text.
	 */
	private static final int MAX_KEY_BYTES = 64 * 1024;

	private volatile HttpURLConnection connection;

	private volatile boolean cancelled;

	/** Resolves {@code embedUrl} into a playable HLS URL. */
	public String resolve(String embedUrl, Map<String, String> headers) throws Exception
	{
		checkCancelled();
		URI embedLink = httpsUrl(embedUrl);
		String path = embedLink.getRawPath();
		// The whole raw path must match, with two segments after /embed/. For example,
		// /embed/chan/abc passes and /embed/abc fails.
		if (path == null || !path.matches(
		        "/embed/[A-Za-z0-9_-]+/[A-Za-z0-9_-]{1,2048}"))
		{
			throw new IOException("Invalid StreamFree embed URL");
		}

		Response page = get(embedLink, embedLink, headers, MAX_HTML_BYTES);
		checkCancelled();
		String keyPath = keyPath(page.body);
		// Resolved against page.url, the address after any redirects, while embedLink still
		// supplies Referer and Origin.
		Response key = get(
		        page.url.resolve(keyPath), embedLink, headers, MAX_KEY_BYTES);
		// Passing page.url makes the final playlist resolve against the redirected page's host.
		String result = streamUrl(page.url.toString(), page.body, key.body);
		checkCancelled();
		return result;
	}

	/** Cancels the active request for the current attempt, and suppresses all later network work. */
	public void cancel()
	{
		cancelled = true;
		HttpConnectionCleanup.cancel(connection);
	}

	private void checkCancelled() throws java.io.InterruptedIOException
	{
		if (cancelled || Thread.currentThread().isInterrupted())
			throw new java.io.InterruptedIOException("StreamFree extraction cancelled");
	}

	private Response get(URI requestUrl, URI primaryEmbed,
	                     Map<String, String> headers, int maxBytes) throws Exception
	{
		URI current = requestUrl;
		for (int redirects = 0; redirects <= 4; redirects++)
		{
			checkCancelled();
			HttpURLConnection http = (HttpURLConnection) current.toURL().openConnection();
			connection = http;
			try
			{
				checkCancelled();
				http.setConnectTimeout(12_000);
				http.setReadTimeout(12_000);
				http.setInstanceFollowRedirects(false);
				http.setUseCaches(false);
				http.setRequestProperty("Accept", "*/*");
				http.setRequestProperty("Accept-Encoding", "identity");
				http.setRequestProperty("User-Agent",
				        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
				                "(KHTML, like Gecko) Chrome/147.0.0.0 Mobile Safari/537.36");
				http.setRequestProperty("Referer", primaryEmbed.toString());
				int port = primaryEmbed.getPort();
				http.setRequestProperty("Origin",
				        new URI("https", null, primaryEmbed.getHost(),
				                port, null, null, null).toString());
				if (headers != null)
				{
					// Ports compare as getPort returns them, so an omitted port and an explicit
					// :443 count as different origins. In that case only the four listed caller
					// headers go out.
					boolean sameOrigin = primaryEmbed.getHost().equalsIgnoreCase(current.getHost()) &&
					        primaryEmbed.getPort() == current.getPort();
					for (Map.Entry<String, String> entry : headers.entrySet())
					{
						String name = entry.getKey();
						if (name == null || entry.getValue() == null) continue;
						if (sameOrigin ||
						        "Origin".equalsIgnoreCase(name) ||
						        "Referer".equalsIgnoreCase(name) ||
						        "User-Agent".equalsIgnoreCase(name) ||
						        "Accept".equalsIgnoreCase(name))
						{
							http.setRequestProperty(name, entry.getValue());
						}
					}
				}

				checkCancelled();
				int code = http.getResponseCode();
				if (code == HttpURLConnection.HTTP_MOVED_PERM ||
				        code == HttpURLConnection.HTTP_MOVED_TEMP ||
				        code == HttpURLConnection.HTTP_SEE_OTHER ||
				        code == 307 || code == 308)
				{
					String location = http.getHeaderField("Location");
					// A redirect on the fifth request fails here instead of looping further.
					if (location == null || redirects == 4)
						throw new IOException("Invalid StreamFree redirect");
					current = httpsUrl(current.resolve(location).toString());
					continue;
				}
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("StreamFree returned HTTP " + code);

				try (java.io.InputStream input = http.getInputStream();
				     ByteArrayOutputStream output = new ByteArrayOutputStream())
				{
					byte[] buffer = new byte[8192];
					while (true)
					{
						int read = input.read(buffer);
						if (read == -1) break;
						checkCancelled();
						// Checked before writing, so the body never exceeds maxBytes.
						if (output.size() + read > maxBytes)
							throw new IOException("StreamFree response is too large");
						output.write(buffer, 0, read);
					}

					checkCancelled();
					// Strict UTF-8 decoding throws CharacterCodingException on malformed bytes
					// instead of inserting replacement characters.
					String body = StandardCharsets.UTF_8.newDecoder()
					        .decode(java.nio.ByteBuffer.wrap(output.toByteArray())).toString();
					return new Response(current, body);
				}
			}
			finally
			{
				http.disconnect();
				connection = null;
			}
		}
		throw new IOException("Too many StreamFree redirects");
	}

	static String keyPath(String html) throws IOException
	{
		if (html == null || html.length() > MAX_HTML_BYTES)
			throw new IOException("Invalid StreamFree page");

		Matcher matcher = KEY_PATH.matcher(html);
		if (!matcher.find())
			throw new IOException("StreamFree key request is missing");
		return matcher.group(2);
	}

	static String streamUrl(String embedUrl, String html, String keyJson) throws Exception
	{
		URI embedLink = httpsUrl(embedUrl);
		String streamKey = keyPath(html).substring(
		        "/get-stream-key/".length());
		if (keyJson == null || keyJson.length() > MAX_KEY_BYTES)
			throw new IOException("Invalid StreamFree key response");

		JSONObject key = new JSONObject(keyJson);
		// A missing stream_key reads as an empty string, which never equals the non-empty key
		// taken from the page.
		if (!streamKey.equals(key.optString("stream_key", "")))
		{
			throw new IOException("StreamFree key response does not match the player");
		}
		// External streams skip the template checks, but the URL must still be https with a .m3u8
		// path.
		if (key.optBoolean("is_external"))
			return hlsUrl(key.getString("external_url"));

		Matcher quality = QUALITY.matcher(html);
		Matcher suffix = SUFFIX.matcher(html);
		Matcher variant = VARIANT.matcher(html);
		Matcher tokens = TOKENS.matcher(html);
		// Each matcher uses its first occurrence in the page.
		if (!quality.find() || !suffix.find() || !variant.find() || !tokens.find() ||
		        !streamKey.equals(variant.group(2)) ||
		        tokens.group(1).length() > MAX_KEY_BYTES)
		{
			throw new IOException("Unsupported StreamFree player template");
		}

		JSONObject table = new JSONObject(tokens.group(1));
		// getJSONObject and the getters below throw JSONException when an entry is missing, and
		// that exception propagates to resolve.
		JSONObject signed = table.getJSONObject(quality.group(2));
		String token = signed.getString("_t");
		String name = signed.getString("_n");
		long expires = signed.getLong("_e");
		// Restricting the characters lets these values go into the query string unescaped.
		if (!token.matches("[A-Za-z0-9_-]{1,2048}") ||
		        !name.matches("[A-Za-z0-9_-]{1,256}") || expires <= 0)
		{
			throw new IOException("Invalid StreamFree signing parameters");
		}

		String server = key.optString("server_name", "origin");
		// externalcdn gives /live-externalcdn/; an empty, missing or origin name gives /live/;
		// anything else gives /live-cdn/.
		String prefix = "externalcdn".equals(server) ? "/live-externalcdn/" :
		        (server.isEmpty() || "origin".equals(server)) ? "/live/" : "/live-cdn/";
		// With key abc, quality 720p and suffix _b, this yields
		// /live-cdn/abc720p_b/index.m3u8?_t=…, and the absolute path keeps the page's scheme, host
		// and port.
		URI stream = embedLink.resolve(
		        prefix + streamKey + quality.group(2) + suffix.group(2) +
		                "/index.m3u8?_t=" + token + "&_e=" + expires + "&_n=" + name);
		return hlsUrl(stream.toString());
	}

	private static String hlsUrl(String value) throws IOException
	{
		URI uri = httpsUrl(value);
		// Checks the decoded path case-insensitively, so .M3U8 also passes, and the original
		// string is returned.
		if (uri.getPath() == null ||
		        !uri.getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8"))
		{
			throw new IOException("StreamFree returned an invalid HLS URL");
		}
		return value;
	}

	private static URI httpsUrl(String value) throws IOException
	{
		try
		{
			// null becomes an empty string, which has no scheme and so fails the https check.
			URI uri = new URI(value == null ? "" : value);
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
			        uri.getRawUserInfo() != null || uri.getRawFragment() != null)
				throw new IOException("Invalid StreamFree HTTPS URL");
			return uri;
		}
		catch (URISyntaxException e)
		{
			throw new IOException("Invalid StreamFree HTTPS URL", e);
		}
	}

	/**
	 * Pairs the URL reached after redirects with the decoded body.
	 */
	private static final class Response
	{
		final URI url;
		final String body;

		Response(URI url, String body)
		{
			this.url = url;
			this.body = body;
		}
	}
}
