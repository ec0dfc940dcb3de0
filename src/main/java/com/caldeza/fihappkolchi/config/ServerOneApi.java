/*
 * Helpers for HTTPS embed URLs. validEmbed gates URLs, rootHeaders and embedHeaders derive Origin
 * and Referer from a URL, remotePoster attaches those headers to an image URL for Glide, and
 * languageFlag maps a language label to a flag emoji.
 */
package com.caldeza.fihappkolchi.config;

import android.net.Uri;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ServerOneApi {

    public static Map<String, String> rootHeaders(String url) {
        Map<String, String> headers = new HashMap<>();
        if (!validEmbed(url)) return headers;
        Uri uri = Uri.parse(url);
        String origin = uri.getScheme() + "://" + uri.getEncodedAuthority();
        headers.put("Origin", origin);
        headers.put("Referer", origin + "/");
        return headers;
    }

    /**
     * Returns null for an invalid URL, so callers must handle null.
     */
    public static GlideUrl remotePoster(String url) {
        if (!validEmbed(url)) return null;
        Map<String, String> headers = rootHeaders(url);
        return new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Origin", headers.get("Origin"))
                .addHeader("Referer", headers.get("Referer"))
                .build());
    }

    /**
     * Performs no validation, and Referer is the full embed URL rather than its origin.
     */
    public static Map<String, String> embedHeaders(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", uri.getScheme() + "://" + uri.getEncodedAuthority());
        headers.put("Referer", url);
        return headers;
    }

    /**
     * Requires https, a non-empty host and no user info; ServerConfig applies it to api_url and to
     * the origin-like fields.
     */
    public static boolean validEmbed(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && uri.getHost() != null &&
               !uri.getHost().isEmpty() && uri.getUserInfo() == null;
    }

    public static String languageFlag(String language) {
        // Only the text before the first space, dash, en dash or parenthesis counts, so "English
        // (HD)" and "pt-BR" match "english" and "pt"; unknown labels get the globe.
        String key = language.trim().toLowerCase(Locale.ROOT).split("[ –(-]", 2)[0];
        switch (key) {
            case "hindi": case "hi": return "🇮🇳";
            case "turkish": case "tr": return "🇹🇷";
            case "italian": case "italiano": case "it": return "🇮🇹";
            case "german": case "deutsch": case "de": return "🇩🇪";
            case "french": case "français": case "fr": return "🇫🇷";
            case "english": case "en": return "🇬🇧";
            case "spanish": case "español": case "es": return "🇪🇸";
            case "arabic": case "ar": return "🇸🇦";
            case "polish": case "pl": return "🇵🇱";
            case "dutch": case "nl": return "🇳🇱";
            case "portuguese": case "português": case "pt": return "🇵🇹";
            case "russian": case "ru": return "🇷🇺";
            case "chinese": case "zh": return "🇨🇳";
            case "japanese": case "ja": return "🇯🇵";
            default: return "🌐";
        }
    }
}
