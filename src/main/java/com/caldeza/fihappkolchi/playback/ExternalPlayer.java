/*
 * Hands stream playback to another installed app, or opens a store listing for that app.
 * availability checks that a package name is well formed, installed, enabled and not suspended.
 * intent validates every stream URL and header and packs them into one explicit Intent addressed
 * to that package. Every entry point goes through packageName, so a malformed name never reaches
 * the PackageManager or an Intent.
 */
package com.caldeza.fihappkolchi.playback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;

import com.caldeza.fihappkolchi.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.HttpUrl;

public final class ExternalPlayer {
    /**
     * This is the action and extra key the receiving player must handle. The extra holds a Bundle
     * with a version number, a title, the selected index and the stream list.
     */
    public static final String ACTION_PLAY = "com.ukturksapp.fixturestandingni.action.PLAY_STREAMS_V1";
    public static final String EXTRA_REQUEST = "com.ukturksapp.fixturestandingni.extra.PLAYBACK_REQUEST";

    private ExternalPlayer() {}

    /**
     * Accepts, after trimming, only dotted names with at least two segments, each starting with a
     * letter. "a.b" passes, while "ab" or "1a.b" returns null.
     */
    private static String packageName(String value) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+") ? trimmed : null;
    }

    public static Uri storeUri(String value) {
        String packageName = packageName(value);
        return packageName == null ? null : Uri.parse("amzn://apps/android").buildUpon()
                .appendQueryParameter("p", packageName).build();
    }

    public static boolean openStore(Context context, String value) {
        return openStore(context, storeUri(value));
    }

    public static boolean openStore(Context context, Uri uri) {
        if (uri == null) return false;
        // The second entry is a web URL carrying the same "p" value. It is tried when no activity
        // handles the app-store scheme.
        Uri[] uris = {uri, Uri.parse("http://www.amazon.com/gp/mas/dl/android").buildUpon()
                .appendQueryParameter("p", uri.getQueryParameter("p")).build()};
        for (Uri target : uris) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, target));
                return true;
            } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException ignored) {}
        }
        return false;
    }

    /**
     * Returns 0 when the player can be launched. Otherwise it returns a string resource ID that
     * names the reason: invalid, missing or disabled.
     */
    public static int availability(Context context, String value) {
        String packageName = packageName(value);
        if (packageName == null) return R.string.external_player_invalid;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // FLAG_SUSPENDED exists only from Android N, so older versions check only the enabled
            // flag.
            return info.enabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    || (info.flags & ApplicationInfo.FLAG_SUSPENDED) == 0)
                    ? 0 : R.string.external_player_disabled;
        } catch (PackageManager.NameNotFoundException ignored) {
            return R.string.external_player_missing;
        } catch (SecurityException ignored) {
            // A SecurityException during the package lookup is reported as disabled, not as
            // missing.
            return R.string.external_player_disabled;
        }
    }

    /**
     * Throws IllegalArgumentException instead of returning null when anything is invalid. The
     * three lists are parallel by position, and index picks the stream to start.
     */
    public static Intent intent(String value, String title, List<String> urls,
                                List<String> labels, List<Map<String, String>> headers, int index) {
        String packageName = packageName(value);
        if (packageName == null || urls == null || labels == null || urls.size() != labels.size()
                || index < 0 || index >= urls.size() || headers == null || headers.size() != urls.size())
            throw new IllegalArgumentException("Invalid playback request");
        ArrayList<Bundle> streams = new ArrayList<>();
        Set<String> urlSet = new HashSet<>();
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
            // Rejects URLs that cannot be parsed, embedded credentials, whitespace or control
            // characters anywhere, and duplicates. The raw string, not the normalized HttpUrl, is
            // what gets sent.
            if (parsed == null || !parsed.username().isEmpty() || !parsed.password().isEmpty()
                    || url.matches("(?s).*[\\x00-\\x20\\x7F].*") || !urlSet.add(url))
                throw new IllegalArgumentException("Invalid stream URL");
            Map<String, String> source = headers.get(i);
            if (source == null) throw new IllegalArgumentException("Missing playback headers");
            Bundle bundledHeaders = new Bundle();
            // Header names are compared case-insensitively, so "Referer" and "referer" in one map
            // count as a duplicate and cause a throw.
            Set<String> headerNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, String> entry : source.entrySet()) {
                if (entry.getKey() == null || !entry.getKey().matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
                        || entry.getValue() == null || !entry.getValue().matches("[\\x20-\\x7E]*")
                        || !headerNames.add(entry.getKey()))
                    throw new IllegalArgumentException("Invalid playback header");
                bundledHeaders.putString(entry.getKey(), entry.getValue());
            }
            Bundle stream = new Bundle();
            stream.putString("url", url);
            stream.putString("label", labels.get(i));
            stream.putString("mimeType", StreamExtractor.mimeType(url));
            stream.putBundle("headers", bundledHeaders);
            streams.add(stream);
        }
        Bundle extra = new Bundle();
        extra.putInt("version", 1);
        extra.putString("title", title == null ? "" : title);
        extra.putInt("selectedIndex", index);
        extra.putParcelableArrayList("streams", streams);
        Intent intent = new Intent(ACTION_PLAY).setPackage(packageName).putExtra(EXTRA_REQUEST, extra);
        // Writing the finished intent into a scratch Parcel measures its real Binder size.
        // Anything over 262144 bytes is refused here instead of failing later when the activity is
        // started.
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            if (parcel.dataSize() > 256 * 1024)
                throw new IllegalArgumentException("Playback request too large");
        } finally {
            // Recycling happens in finally so the pooled Parcel is returned even when the size
            // check throws.
            parcel.recycle();
        }
        return intent;
    }
}
