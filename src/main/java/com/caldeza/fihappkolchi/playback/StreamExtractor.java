/*
 * Finds playable stream URLs for a player page and reports them through a callback. Each call to
 * extract first cancels any earlier run and then takes one of three routes. A URL that already
 * looks like media, or a server with id channels-7, is returned at once. A configured server hands
 * the page to SportsStreamExtractor. Otherwise a hidden WebView loads the page, runs a script on a
 * schedule to start its players, and collects every media request it sees. All routes share the
 * URL set, captured headers, timers and current WebView, and finish reports the list once and then
 * tears everything down through cancel.
 */
package com.caldeza.fihappkolchi.playback;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;

import com.caldeza.fihappkolchi.config.ServerConfig;
import com.caldeza.fihappkolchi.config.ServerOneApi;
import com.caldeza.fihappkolchi.playback.voltra.SportsStreamExtractor;
import com.caldeza.fihappkolchi.playback.voltra.TvNowStreamResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StreamExtractor {
    /**
     * Receives the collected URLs in the order they were first added. The list is empty when
     * nothing was found or the run failed early.
     */
    public interface Callback { void complete(List<String> streams); }

    // Mutes and starts every player (including nested frames) and returns the media and resource URLs it sees.
    private static final String PLAY =
            "(function(){var found=[];function play(w,depth){try{"
                    + "w.open=function(){return null;};"
                    + "var d=w.document;var v=d.querySelectorAll('video,audio');"
                    + "for(var i=0;i<v.length;i++){v[i].muted=true;v[i].volume=0;"
                    + "if(v[i].currentSrc)found.push(v[i].currentSrc);var p=v[i].play();if(p)p.catch(function(){});}"
                    + "var s=['.vjs-big-play-button','.jw-icon-display','.plyr__control--overlaid','.play-wrapper','.play-button','.play-btn','button[aria-label*=\"play\" i]'];"
                    + "for(var j=0;j<s.length;j++){var e=d.querySelector(s[j]);if(e)e.click();}"
                    + "var entries=w.performance.getEntriesByType('resource');"
                    + "for(var n=Math.max(0,entries.length-200);n<entries.length;n++)found.push(entries[n].name);"
                    + "if(depth<4)for(var k=0;k<w.frames.length;k++)play(w.frames[k],depth+1);"
                    + "}catch(e){}}play(window,0);return found;})();";
    /**
     * Every posted task runs on the main thread, so URLs and headers found on WebView worker
     * threads reach the shared fields only through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered; add returns false for a repeat, which capture uses to ignore URLs it has
     * already seen.
     */
    private final Set<String> urls = new LinkedHashSet<>();
    private final Runnable finish = this::finish;
    private final Activity activity;
    /**
     * A separate Runnable instance from finish, so the settle timer can be removed and rescheduled
     * without also removing the 20-second limit.
     */
    private final Runnable settle = this::finish;
    private final ServerConfig.Entry server;
    private final JSONObject sourceHeaders;
    private final String userAgent;
    private WebView web;
    private Callback callback;
    private SportsStreamExtractor providerExtractor;
    private String playerPage;
    /**
     * Keyed by stream URL. It holds request headers captured from the WebView, or the headers of
     * each stream resolved by the provider.
     */
    private final Map<String, Map<String, String>> mediaHeaders = new HashMap<>();

    public StreamExtractor(Activity activity) {
        this(activity, null, null);
    }

    public StreamExtractor(Activity activity, ServerConfig.Entry server, JSONObject sourceHeaders) {
        this.activity = activity;
        this.server = server;
        this.sourceHeaders = sourceHeaders;
        // The default user agent is only needed to build server web headers, so it stays empty
        // without a server.
        userAgent = server == null ? "" : WebSettings.getDefaultUserAgent(activity);
    }

    public String playerPage() {
        return playerPage;
    }

    public Map<String, Map<String, String>> mediaHeaders() {
        // Only the outer map is copied; the per-URL inner maps are still shared.
        return new HashMap<>(mediaHeaders);
    }

    public static boolean isMedia(String url) {
        Uri parsed = Uri.parse(url);
        String p = parsed.getPath();
        if (!"https".equals(parsed.getScheme()) && !"http".equals(parsed.getScheme())) {
            return false;
        }
        if (parsed.getHost() == null || parsed.getUserInfo() != null) {
            return false;
        }
        if (p == null) {
            return false;
        }
        p = mediaPath(parsed);
        if (p.contains("/audio")) {
            return false;
        }
        if (p.contains("/segment") || p.contains("/seg-")
                || p.contains("/chunk") || p.contains("/frag(")) {
            return false;
        }
        return p.endsWith(".m3u8") || p.endsWith(".mpd") || p.endsWith(".mp4")
                || p.endsWith(".webm") || p.endsWith(".mkv")
                || Util.inferContentType(parsed) == C.CONTENT_TYPE_SS;
    }

    /**
     * Example: secure_hls.php?path=/live/a.M3U8 is judged as /live/a.m3u8. Any other URL yields
     * its lowercased path, or an empty string when it has none.
     */
    private static String mediaPath(Uri parsed) {
        String p = parsed.getPath() == null ? "" : parsed.getPath().toLowerCase(Locale.ROOT);
        if (p.endsWith("/secure_hls.php")) {
            String nested = parsed.getQueryParameter("path");
            if (nested != null && nested.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
                return nested.toLowerCase(Locale.ROOT);
            }
        }
        return p;
    }

    /**
     * The order of checks matters. HLS wins first, also for manifest URLs that
     * TvNowStreamResolver, PlaybackRelay or SportsStreamExtractor recognise without an .m3u8 path.
     * DASH is chosen next by .mpd, then SmoothStreaming. Anything else, including .mp4 and .webm,
     * which isMedia accepts, gives null.
     */
    public static String mimeType(String url) {
        String path = mediaPath(Uri.parse(url));
        if (path.endsWith(".m3u8") || TvNowStreamResolver.is247ManifestUrl(url)
                || PlaybackRelay.needsRelay(url)
                || "HLS".equals(SportsStreamExtractor.streamType(url))) {
            return MimeTypes.APPLICATION_M3U8;
        }
        if (path.endsWith(".mpd")) {
            return MimeTypes.APPLICATION_MPD;
        }
        return Util.inferContentType(Uri.parse(url)) == C.CONTENT_TYPE_SS
                ? MimeTypes.APPLICATION_SS : null;
    }

    public void extract(String url, Callback cb) {
        // These headers are used only when no server is set, because the other overload replaces
        // them with server.webHeaders.
        extract(url, ServerOneApi.embedHeaders(url), cb);
    }

    public void extract(String url, Map<String, String> headers, Callback cb) {
        // Cancelling first keeps an earlier run's timers, WebView or callback from reporting into
        // this one.
        cancel();
        callback = cb;
        urls.clear();
        mediaHeaders.clear();
        playerPage = url;
        Map<String, String> requestHeaders;
        try {
            // When a server is set, the passed headers are ignored. If building the server headers
            // throws IllegalArgumentException, the run ends with an empty list.
            requestHeaders = server == null ? headers
                    : server.webHeaders(url, sourceHeaders, userAgent);
        } catch (IllegalArgumentException e) {
            finish();
            return;
        }
        // A direct media URL becomes the only result without loading anything.
        if (isMedia(url) || server != null && server.id.equals("channels-7")) {
            urls.add(url);
            finish();
            return;
        }
        if (server != null) {
            // The provider's result becomes this run's result. An error from the provider reports
            // an empty list.
            providerExtractor = new SportsStreamExtractor(activity,
                    (ViewGroup) activity.getWindow().getDecorView());
            // A missing Referer or Origin is passed as an empty string.
            String referer = requestHeaders.get("Referer");
            String origin = requestHeaders.get("Origin");
            SportsStreamExtractor.EmbedStream stream =
                    new SportsStreamExtractor.EmbedStream(server.name, url,
                            referer == null ? "" : referer, origin == null ? "" : origin,
                            requestHeaders, false, server.extractMethod,
                            server.extractorLinkDaddy);
            providerExtractor.extract(Collections.singletonList(stream),
                    new SportsStreamExtractor.Callback() {
                        @Override
                        public void onProgress(int current, int total, String label) {
                        }

                        @Override
                        public void onSuccess(List<SportsStreamExtractor.ResolvedStream> streams) {
                            for (SportsStreamExtractor.ResolvedStream resolved : streams) {
                                urls.add(resolved.getUrl());
                                // Repeated URLs collapse in the set, but the headers of the last
                                // stream with that URL are kept.
                                mediaHeaders.put(resolved.getUrl(), resolved.getHeaders());
                            }
                            finish();
                        }

                        @Override
                        public void onError(Exception ignored) {
                            finish();
                        }
                    });
            return;
        }
        // Any RuntimeException while setting up or starting the WebView ends the run through
        // finish.
        try {
        // Off-screen WebView that loads the player page and captures the media requests it makes.
        final WebView current = new WebView(activity);
        web = current;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(web,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Keeps the view attached at full window size but out of sight. It is also kept out of
        // focus and accessibility.
        web.setTranslationX(-9999f);
        web.setFocusable(false);
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        WebSettings settings = web.getSettings();
        // Only User-Agent goes into the settings; the full header set is passed to loadUrl for the
        // first page request.
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            if (header.getKey().equalsIgnoreCase("User-Agent")) {
                settings.setUserAgentString(header.getValue());
            }
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // With multiple windows enabled and a default WebChromeClient, which creates no windows,
        // new-window requests from the page are not opened.
        settings.setSupportMultipleWindows(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                String resourceUrl = r.getUrl().toString();
                String host = r.getUrl().getHost();
                if (host != null && (host.endsWith("doubleclick.net")
                        || host.endsWith("googlesyndication.com")
                        || host.endsWith("popads.net"))) {
                    return new WebResourceResponse("text/plain", "UTF-8", null);
                }
                if (isMedia(resourceUrl)) {
                    // Case-insensitive, so a later lookup such as "referer" still matches.
                    Map<String, String> captured = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (Map.Entry<String, String> header : r.getRequestHeaders().entrySet()) {
                        String name = header.getKey();
                        if (name.equalsIgnoreCase("User-Agent") || name.equalsIgnoreCase("Referer")
                                || name.equalsIgnoreCase("Origin")
                                || name.equalsIgnoreCase("Authorization")
                                || name.equalsIgnoreCase("Accept")) {
                            captured.put(name, header.getValue());
                        }
                    }
                    String cookie = CookieManager.getInstance().getCookie(resourceUrl);
                    if (cookie != null && !cookie.isEmpty()) {
                        captured.put("Cookie", cookie);
                    }
                    handler.post(() -> {
                        // Drops captures from a WebView that has since been replaced or cancelled.
                        if (web == current && callback != null) {
                            mediaHeaders.put(resourceUrl, captured);
                        }
                    });
                }
                // capture applies isMedia itself, so every URL can be passed to it.
                capture(current, resourceUrl);
                return isMedia(resourceUrl) ? new WebResourceResponse("text/plain", "UTF-8", null) : null;
            }

            @Override
            public void onLoadResource(WebView v, String resourceUrl) {
                // Also reports URLs seen only here; capture drops the duplicates.
                capture(current, resourceUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true stops the load. Non-web schemes are always stopped, and so is a
                // main-frame navigation made with a user gesture; other http(s) navigations stay
                // inside this WebView.
                return !isWebUrl(r.getUrl().toString())
                        || r.isForMainFrame() && r.hasGesture();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String targetUrl) {
                return !isWebUrl(targetUrl);
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                // Returning true keeps the app process alive after the renderer dies. The run ends
                // only if this view is still the current one.
                handler.post(() -> {
                    if (web == current) {
                        finish();
                    }
                });
                return true;
            }
        });
        web.loadUrl(url, requestHeaders);
        // PLAY runs 0.5, 1.5, 3, 6, 10 and 15 seconds after the load starts. Each result is parsed
        // as a JSON array of URLs and fed to capture, and a non-array result is ignored.
        long[] delays = {500, 1500, 3000, 6000, 10000, 15000};
        for (long d : delays) {
            handler.postDelayed(() -> {
                if (web == current && callback != null) {
                    current.evaluateJavascript(PLAY, raw -> {
                        if (web == current && callback != null) {
                            try {
                                JSONArray found = new JSONArray(raw);
                                for (int i = 0; i < found.length(); i++) {
                                    capture(current, found.optString(i));
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    });
                }
            }, d);
        }
        // Hard limit: finish runs after 20 seconds at the latest, and cancel removes any script
        // passes that have not yet run.
        handler.postDelayed(finish, 20000);
        } catch (RuntimeException e) {
            finish();
        }
    }

    private static boolean isWebUrl(String url) {
        Uri parsed = Uri.parse(url);
        return ("https".equals(parsed.getScheme()) || "http".equals(parsed.getScheme()))
                && parsed.getHost() != null && parsed.getUserInfo() == null;
    }

    /**
     * Each new media URL restarts a 1.8-second settle timer, so the run ends 1.8 seconds after the
     * last new URL. Example: URLs arriving at 2.0 s and 3.0 s finish the run at 4.8 s, unless
     * another new one comes first.
     */
    private void capture(WebView v, String url) {
        if (!isMedia(url)) {
            return;
        }
        handler.post(() -> {
            if (web != v || callback == null || !urls.add(url)) {
                return;
            }
            handler.removeCallbacks(settle);
            handler.postDelayed(settle, 1800);
        });
    }

    /**
     * The callback and list are read before cancel, because cancel clears the callback. A second
     * call then finds no callback, so each run reports at most once.
     */
    private void finish() {
        Callback cb = callback;
        ArrayList<String> result = new ArrayList<>(urls);
        cancel();
        if (cb != null) {
            cb.complete(result);
        }
    }

    /**
     * The callback is cleared first so pending posts and late results see null. Every pending
     * handler message is removed, including settle, the limit and script passes.
     */
    public void cancel() {
        callback = null;
        if (providerExtractor != null) {
            providerExtractor.cancel();
            providerExtractor = null;
        }
        handler.removeCallbacksAndMessages(null);
        WebView old = web;
        if (old == null) {
            return;
        }
        web = null;
        old.stopLoading();
        // Replacing the client before loading about:blank keeps that load and any late events from
        // reaching capture.
        old.setWebViewClient(new WebViewClient());
        old.loadUrl("about:blank");
        old.onPause();
        if (old.getParent() instanceof ViewGroup) {
            ((ViewGroup) old.getParent()).removeView(old);
        }
        old.destroy();
    }
}
