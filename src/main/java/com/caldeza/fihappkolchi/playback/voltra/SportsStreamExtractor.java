/*
 * The dispatcher that StreamExtractor hands every embed to. extract takes the embeds in order and,
 * for each, picks the resolver whose own entry check accepts the URL (or, for the resolvers that
 * have none, the URL shape they document), runs it on a worker thread and collects a
 * ResolvedStream per stream found: the resolver's own headers, or the embed's headers with the
 * resolver's Referer and Origin over them. An embed that no resolver claims goes, when its
 * extract_method is "devtools", to a WebView capture inside the given view group that ends after a
 * time limit. Callbacks arrive on the main thread: onProgress as each embed is done, then onSuccess
 * with every stream, or onError when nothing resolved. cancel stops the running resolver and the
 * WebView, and may be called from a callback. streamType only looks at the URL, since it runs on
 * relay threads.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldeza.fihappkolchi.playback.StreamExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SportsStreamExtractor {
    /**
     * After 20 seconds with no media request, a WebView capture ends with an error and the run
     * moves on to the next embed.
     */
    private static final long WEBVIEW_LIMIT_MS = 20_000;
    private final Activity activity;
    private final ViewGroup container;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread means at most one resolver runs at a time. Once it is shut down, at the end
     * of a run or by cancel, it accepts no more resolver tasks, so one instance serves one run
     * that needs resolvers.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Streams collected across every embed of the current run. It is changed only by extract,
     * next, and tasks posted to the main thread, never by the worker directly.
     */
    private final List<ResolvedStream> found = new ArrayList<>();
    /**
     * Checked on entry to next, after onProgress, and inside every posted task, so results that
     * arrive after cancel are dropped.
     */
    private volatile boolean cancelled;
    /**
     * The current resolver's own cancel. resolverFor sets it on the main thread and the worker
     * clears it once resolve returns, so cancel reads it from a different thread than the one
     * writing it.
     */
    private volatile Runnable cancelResolver;
    /**
     * The queued resolver task, which cancel interrupts with cancel(true).
     */
    private Future<?> running;
    /**
     * The capture WebView in progress, or null. The timeout and the interceptor's posts compare
     * against it so they ignore a view that has already been finished.
     */
    private WebView web;
    /**
     * Only the latest failure is kept, because each failure overwrites the one before. onError
     * reports it only when the run found no stream at all; otherwise it is discarded.
     */
    private Exception lastError;

    public SportsStreamExtractor(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    /** "HLS" for a URL that a resolver recognises as its manifest; null otherwise. */
    public static String streamType(String url) {
        if (url == null) return null;
        // Only static URL checks are consulted and no request is made. The first check that
        // matches ends the chain, and which one matched does not change the answer.
        boolean manifest = StreamTpStreamResolver.isManifestUrl(url) || CdnLiveTvStreamResolver.isManifestUrl(url)
                || StreamXSportsStreamResolver.isManifestUrl(url) || CinevidStreamResolver.isManifestUrl(url)
                || DamiTvStreamResolver.isManifestUrl(url) || TvNowStreamResolver.isManifestUrl(url)
                || TvNowStreamResolver.is247ManifestUrl(url) || AuraSportsStreamResolver.isManifestUrl(url)
                || AuraSportsStreamResolver.isJsonManifestUrl(url) || PitSportStreamResolver.isManifestUrl(url)
                || RoxieStreamsStreamResolver.isManifestUrl(url) || TheTvAppStreamResolver.isManifestUrl(url)
                || SportsbiteStreamResolver.isManifestUrl(url) || OnDemandStreamResolver.isManifestUrl(url)
                || OnDemandStreamResolver.isSupportedManifestUrl(url) || OnDemandAlternateResolver.isManifestUrl(url);
        return manifest ? "HLS" : null;
    }

    public void extract(List<EmbedStream> streams, Callback callback) {
        // Resets the per-run state, including a cancelled flag left over from an earlier cancel,
        // before the first embed is handled.
        cancelled = false;
        found.clear();
        lastError = null;
        // The list is copied so a caller changing its own list cannot shift the indices that next
        // walks.
        next(new ArrayList<>(streams), 0, callback);
    }

    /**
     * One step of the run. The index is the embed to handle now, and every path ends by calling
     * next with index + 1: directly when nothing matches, through capture's done, or through a
     * post from the worker. With three embeds the calls are onProgress(1,3,first label),
     * onProgress(2,3,…), onProgress(3,3,…), then onSuccess or onError.
     */
    private void next(List<EmbedStream> streams, int index, Callback callback) {
        if (cancelled) return;
        // Reports the embed that just finished; index 0 is the start, so nothing is reported
        // before the first embed.
        if (index > 0) callback.onProgress(index, streams.size(), streams.get(index - 1).label);
        // Checked again because the callback may itself call cancel.
        if (cancelled) return;
        if (index == streams.size()) {
            worker.shutdown();
            // Hands out a copy, so a later extract clearing found does not empty the caller's
            // list.
            if (!found.isEmpty()) callback.onSuccess(new ArrayList<>(found));
            else callback.onError(lastError != null ? lastError : new IOException("No stream found"));
            return;
        }
        EmbedStream embed = streams.get(index);
        Resolver resolver = resolverFor(embed);
        if (resolver == null) {
            // The capture calls next through done when it ends, whether it found media, timed out
            // or could not create a WebView.
            if ("devtools".equalsIgnoreCase(embed.extractMethod)) capture(embed, () -> next(streams, index + 1, callback));
            else {
                // Unclaimed, non-devtools embeds recurse synchronously, so a run of them adds one
                // stack frame each on the main thread.
                lastError = new IOException("No resolver for " + embed.url);
                next(streams, index + 1, callback);
            }
            return;
        }
        // The resolver blocks on the worker; its outcome is posted back so found and lastError
        // change only on the main thread.
        running = worker.submit(() -> {
            List<ResolvedStream> result = null;
            Exception error = null;
            try {
                result = resolver.resolve();
            } catch (Exception failure) {
                error = failure;
            }
            // Cleared once resolve returns or throws, so cancel no longer reaches a resolver that
            // has finished.
            cancelResolver = null;
            List<ResolvedStream> streamsFound = result;
            Exception failure = error;
            main.post(() -> {
                // Drops the result if cancel ran after this post was queued; posts still pending
                // when cancel runs are removed by it.
                if (cancelled) return;
                if (streamsFound != null) found.addAll(streamsFound);
                // A resolver that threw does not stop the run; only its error is kept, and the
                // next embed follows.
                if (failure != null) lastError = failure;
                next(streams, index + 1, callback);
            });
        });
    }

    /**
     * Work that resolverFor builds on the main thread and the worker later runs.
     */
    private interface Resolver {
        List<ResolvedStream> resolve() throws Exception;
    }

    /** The resolver whose entry check accepts the embed's URL, or null when none does. */
    private Resolver resolverFor(EmbedStream embed) {
        String url = embed.url;
        Map<String, String> headers = embed.headers;
        // A direct embed is used as it is, with the embed's headers plus its own referer and
        // origin; no cancel hook is set for it.
        if (embed.direct) return () -> Collections.singletonList(new ResolvedStream(url, withReferer(embed, null, null)));
        // The checks run in this order and the first that accepts wins, so a URL two checks would
        // both accept goes to the earlier resolver.
        if (StreamTpStreamResolver.isPlayerPageUrl(url)) {
            StreamTpStreamResolver r = new StreamTpStreamResolver();
            // Registered before the task is queued, so cancel can reach the resolver even if it
            // has not started yet.
            cancelResolver = r::cancel;
            return () -> {
                StreamTpStreamResolver.Result result = r.resolve(url, headers);
                return one(result.getUrl(), result.getHeaders());
            };
        }
        if (CdnLiveTvStreamResolver.isPlayerPageUrl(url)) {
            CdnLiveTvStreamResolver r = new CdnLiveTvStreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                CdnLiveTvStreamResolver.Result result = r.resolve(url, headers);
                return one(result.getUrl(), result.getHeaders());
            };
        }
        if (StreamXSportsStreamResolver.isPlayerPageUrl(url)) {
            StreamXSportsStreamResolver r = new StreamXSportsStreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                StreamXSportsStreamResolver.Result result = r.resolve(url, headers);
                return one(result.getUrl(), result.getHeaders());
            };
        }
        if (CinevidStreamResolver.isPlayerPageUrl(url) || CinevidStreamResolver.isStreamApiUrl(url)) {
            CinevidStreamResolver r = new CinevidStreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                CinevidStreamResolver.Result result = r.resolve(url, headers);
                return one(result.getUrl(), result.getHeaders());
            };
        }
        if (DamiTvStreamResolver.isPlayerPageUrl(url)) {
            DamiTvStreamResolver r = new DamiTvStreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                DamiTvStreamResolver.Result result = r.resolve(url, headers);
                return one(result.getUrl(), result.getHeaders());
            };
        }
        if (TvNowStreamResolver.isPlayerPageUrl(url) || TvNowStreamResolver.is247PlayerUrl(url)) {
            TvNowStreamResolver r = new TvNowStreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                TvNowStreamResolver.Result result = r.resolve(url, headers);
                return one(result.getUrl(), result.getHeaders());
            };
        }
        if (Live24StreamResolver.isPlayerPageUrl(url)) {
            Live24StreamResolver r = new Live24StreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                Live24StreamResolver.Result result = r.resolve(url, headers);
                return one(result.getUrl(), result.getHeaders());
            };
        }
        if (AuraSportsStreamResolver.isProviderUrl(url)) {
            AuraSportsStreamResolver r = new AuraSportsStreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                AuraSportsStreamResolver.Result result = r.resolve(url, headers);
                // This resolver's referer and origin are laid over the embed's headers by
                // withReferer rather than supplying a header map of their own.
                return one(result.getUrl(), withReferer(embed, result.getReferer(), result.getOrigin()));
            };
        }
        // An event page can yield several streams, each with its own headers; the player URL below
        // yields one.
        if (PitSportStreamResolver.isEventPageUrl(url)) {
            PitSportStreamResolver r = new PitSportStreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                List<ResolvedStream> result = new ArrayList<>();
                for (PitSportStreamResolver.Result each : r.resolveAll(url, headers))
                    result.add(new ResolvedStream(each.getUrl(), each.getHeaders()));
                return result;
            };
        }
        if (PitSportStreamResolver.isRealEmbedsPlayerUrl(url)) {
            PitSportStreamResolver r = new PitSportStreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                PitSportStreamResolver.Result result = r.resolvePlayer(url, headers);
                return one(result.getUrl(), result.getHeaders());
            };
        }
        if (RoxieStreamsStreamResolver.isPlayerPageUrl(url)) {
            RoxieStreamsStreamResolver r = new RoxieStreamsStreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                List<ResolvedStream> result = new ArrayList<>();
                for (RoxieStreamsStreamResolver.Result each : r.resolveAll(url, headers))
                    result.add(new ResolvedStream(each.getUrl(), each.getHeaders()));
                return result;
            };
        }
        if (TheTvAppStreamResolver.isEventPageUrl(url)) {
            TheTvAppStreamResolver r = new TheTvAppStreamResolver();
            cancelResolver = r::cancel;
            return () -> {
                List<ResolvedStream> result = new ArrayList<>();
                for (TheTvAppStreamResolver.Result each : r.resolveAll(url, headers))
                    result.add(new ResolvedStream(each.getUrl(), withReferer(embed, each.getReferer(), each.getOrigin())));
                return result;
            };
        }
        // A null or empty extractorLinkDaddy falls back to DEFAULT_DADDY_BASE_URL; the chosen base
        // is used both by the entry check and by the resolver.
        String daddy = embed.extractorLinkDaddy == null || embed.extractorLinkDaddy.isEmpty()
                ? OnDemandStreamResolver.DEFAULT_DADDY_BASE_URL : embed.extractorLinkDaddy;
        if (OnDemandStreamResolver.isPlayableEntryUrl(url, daddy)) {
            OnDemandStreamResolver r = new OnDemandStreamResolver(daddy);
            cancelResolver = r::cancel;
            return () -> {
                List<ResolvedStream> result = new ArrayList<>();
                for (OnDemandStreamResolver.Result each : r.resolveAll(url, headers))
                    result.add(new ResolvedStream(each.getUrl(), each.getHeaders()));
                return result;
            };
        }
        if (OnDemandAlternateResolver.isPlayerPageUrl(url)) {
            OnDemandAlternateResolver r = new OnDemandAlternateResolver();
            cancelResolver = r::cancel;
            return () -> {
                // The only resolver given a deadline: 30 seconds, counted from when the task
                // starts on the worker, not from when it is queued.
                OnDemandAlternateResolver.Result result = r.resolve(url, headers, System.nanoTime() + 30_000_000_000L);
                return one(result.getUrl(), result.getHeaders());
            };
        }
        String path = Uri.parse(url).getPath();
        // String.valueOf turns a missing host into the text "null", so the host checks below fail
        // rather than throw.
        String host = String.valueOf(Uri.parse(url).getHost()).toLowerCase(Locale.ROOT);
        // The last two resolvers are only tried for https URLs that have a path.
        if ("https".equals(Uri.parse(url).getScheme()) && path != null) {
            // The host must be sportsbite.org or one of its subdomains. For example,
            // /247-embed/embed/abc/ matches, while /xx-embed/embed/abc does not.
            if ((host.equals("sportsbite.org") || host.endsWith(".sportsbite.org"))
                    && path.matches("/(rs|lol|tlive|t247|dk|247|cv)-embed/embed/[A-Za-z0-9_-]{1,2048}/?")) {
                SportsbiteStreamResolver r = new SportsbiteStreamResolver();
                cancelResolver = r::cancel;
                // The resolver returns only a URL, so the headers come from the embed with its own
                // referer and origin.
                return () -> one(r.resolve(url, headers), withReferer(embed, null, null));
            }
            // Any host qualifies here. Exactly two segments follow /embed/: /embed/a/b matches,
            // but /embed/a/b/ and /embed/a do not.
            if (path.matches("/embed/[A-Za-z0-9_-]+/[A-Za-z0-9_-]{1,2048}")) {
                StreamFreeStreamResolver r = new StreamFreeStreamResolver();
                cancelResolver = r::cancel;
                return () -> one(r.resolve(url, headers), withReferer(embed, null, null));
            }
        }
        // Null sends the embed to capture when its method is devtools; otherwise it is recorded as
        // having no resolver.
        return null;
    }

    private static List<ResolvedStream> one(String url, Map<String, String> headers) {
        return Collections.singletonList(new ResolvedStream(url, headers));
    }

    /** The embed's headers with Referer and Origin set from the values given, or the embed's own. */
    private static Map<String, String> withReferer(EmbedStream embed, String referer, String origin) {
        // Case-insensitive keys, so an embed header named "referer" is replaced by the put of
        // "Referer" below rather than kept beside it.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (embed.headers != null) headers.putAll(embed.headers);
        // An empty value counts as missing. With a resolver referer of "", the embed's referer is
        // used, and when both are empty any Referer already among the embed's headers stays as it
        // is.
        String useReferer = referer != null && !referer.isEmpty() ? referer : embed.referer;
        String useOrigin = origin != null && !origin.isEmpty() ? origin : embed.origin;
        if (useReferer != null && !useReferer.isEmpty()) headers.put("Referer", useReferer);
        if (useOrigin != null && !useOrigin.isEmpty()) headers.put("Origin", useOrigin);
        return headers;
    }

    /** Loads the page in a locked-down WebView and takes the first media request it makes. */
    private void capture(EmbedStream embed, Runnable done) {
        WebView view;
        try {
            // Creating a WebView can throw at runtime when the system WebView is unavailable; the
            // error is recorded and the run moves on.
            view = new WebView(activity);
        } catch (RuntimeException unavailable) {
            lastError = unavailable;
            done.run();
            return;
        }
        // Set first, so the timeout and the interceptor can tell this view's callbacks from those
        // of a view already finished.
        web = view;
        // At 1×1 pixels and shifted off screen, the page loads and runs its scripts without being
        // seen or taking focus.
        container.addView(view, new ViewGroup.LayoutParams(1, 1));
        view.setTranslationX(-9999f);
        view.setFocusable(false);
        WebViewAdBlocker.configureExtractor(view);
        // Runs only if this view is still the active capture; a media hit or cancel that already
        // ended it makes the timeout a no-op.
        Runnable timeout = () -> {
            if (web != view) return;
            finishCapture();
            lastError = new IOException("The page showed no stream");
            done.run();
        };
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Blocked resources get an empty response instead of being fetched.
                if (WebViewAdBlocker.shouldBlockExtractorResource(url)) return WebViewAdBlocker.emptyResponse();
                if (StreamExtractor.isMedia(url) || "HLS".equals(streamType(url))) {
                    // The request's own headers are applied last and override same-named keys
                    // case-insensitively, so the page's actual Referer replaces the embed's.
                    Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    headers.putAll(withReferer(embed, null, null));
                    headers.putAll(request.getRequestHeaders());
                    // Several media requests may arrive. The first post to run ends the capture
                    // and clears web, so later posts see a different view and return, leaving only
                    // the first URL in found.
                    main.post(() -> {
                        if (web != view || cancelled) return;
                        main.removeCallbacks(timeout);
                        found.add(new ResolvedStream(url, headers));
                        finishCapture();
                        done.run();
                    });
                }
                // Null lets the WebView fetch the request itself, including the media request just
                // recorded.
                return null;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // The guard is injected again after every page that finishes loading, including
                // later navigations.
                WebViewAdBlocker.injectPopupGuard(v);
            }
        });
        // The embed's headers are sent with this page load; null headers are sent as an empty map.
        view.loadUrl(embed.url, embed.headers == null ? Collections.emptyMap() : embed.headers);
        // The time limit starts only once the load has been requested.
        main.postDelayed(timeout, WEBVIEW_LIMIT_MS);
    }

    private void finishCapture() {
        // web is cleared before the view is destroyed, so a pending timeout or interceptor post
        // sees the mismatch; a second call finds null and does nothing.
        WebView view = web;
        web = null;
        if (view == null) return;
        WebViewAdBlocker.stopMedia(view);
        WebViewAdBlocker.destroy(view);
    }

    public void cancel() {
        cancelled = true;
        // Read once into a local, because the worker may clear the field at the same moment.
        Runnable stop = cancelResolver;
        if (stop != null) stop.run();
        // Interrupts the worker thread in addition to the resolver's own cancel.
        if (running != null) running.cancel(true);
        worker.shutdownNow();
        // Removes every task still pending on this Handler, including the capture timeout and the
        // worker's posted results, so no callback runs after cancel.
        main.removeCallbacksAndMessages(null);
        finishCapture();
    }

    /**
     * The headers may be null; withReferer and capture both treat null as no headers.
     */
    public static final class EmbedStream {
        final String label, url, referer, origin, extractMethod, extractorLinkDaddy;
        final Map<String, String> headers;
        /** The URL is already the stream and needs no resolver. */
        final boolean direct;

        public EmbedStream(String label, String url, String referer, String origin, Map<String, String> headers,
                           boolean direct, String extractMethod, String extractorLinkDaddy) {
            this.label = label;
            this.url = url;
            this.referer = referer;
            this.origin = origin;
            this.headers = headers;
            this.direct = direct;
            this.extractMethod = extractMethod;
            this.extractorLinkDaddy = extractorLinkDaddy;
        }
    }

    /**
     * current counts the embeds already finished, running from 1 to total.
     */
    public interface Callback {
        void onProgress(int current, int total, String label);

        void onSuccess(List<ResolvedStream> streams);

        void onError(Exception error);
    }

    public static final class ResolvedStream {
        private final String url;
        private final Map<String, String> headers;

        ResolvedStream(String url, Map<String, String> headers) {
            this.url = url;
            // Null becomes an empty map; otherwise the map is wrapped read-only without being
            // copied, so later changes by whoever built it would show through.
            this.headers = headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(headers);
        }

        public String getUrl() {
            return url;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }
}
