/*
 * Locks down WebViews used for playback pages and for background stream extraction. configure
 * turns off extra windows, file choosers, geolocation prompts and downloads, and
 * configureExtractor adds image blocking on top of that. The injected scripts mute media and stop
 * popups inside the page, while the shouldBlock predicates give per-request and per-navigation
 * verdicts, with emptyResponse as the body for a refused request. destroy tears a view down in
 * order: stop media, detach from its parent, then destroy.
 */
package com.caldeza.fihappkolchi.playback.voltra;

import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.util.Locale;

public final class WebViewAdBlocker {
  private WebViewAdBlocker() {}

  /**
   * The window flag makes a second injection do nothing, and the MutationObserver mutes video or
   * audio elements the page adds later.
   */
  private static final String MEDIA_MUTE_SCRIPT =
      "(function(){if(window.__voltraMediaMute)return;"
      + "window.__voltraMediaMute=true;"
      + "function mute(){try{document.querySelectorAll('video,audio').forEach("
      + "function(media){media.muted=true;media.defaultMuted=true;media.volume=0;});"
      + "}catch(e){}}mute();try{new MutationObserver(mute).observe("
      + "document.documentElement||document,{childList:true,subtree:true});"
      + "}catch(e){}})();";

  /**
   * Pausing alone keeps the media loaded, so the src is removed and load() is called to release
   * it.
   */
  private static final String MEDIA_STOP_SCRIPT =
      "(function(){try{document.querySelectorAll('video,audio').forEach("
      + "function(media){media.muted=true;media.volume=0;media.pause();"
      + "media.removeAttribute('src');media.load();});"
      + "}catch(e){}})();";

  /**
   * Replaces window.open and adds a capture-phase click listener that cancels links opening in
   * _blank, going to another origin or using a non-http(s) scheme; target attributes already in
   * the page are stripped once.
   */
  private static final String POPUP_GUARD_SCRIPT =
      "(function(){if(window.__voltraPopupGuard)return;"
      + "window.__voltraPopupGuard=true;"
      + "try{window.open=function(){return null;};}catch(e){}"
      + "document.addEventListener('click',function(event){try{"
      + "var target=event.target;var anchor=target&&target.closest"
      + "?target.closest('a[href]'):null;if(!anchor)return;"
      + "var raw=anchor.getAttribute('href')||'';var url=new URL(raw,location.href);"
      + "var external=url.origin!==location.origin;"
      + "var unsafe=!/^https?:$/i.test(url.protocol);"
      + "if(anchor.target==='_blank'||external||unsafe){"
      + "event.preventDefault();event.stopImmediatePropagation();}"
      + "}catch(e){}},true);"
      + "document.querySelectorAll('a[target]').forEach(function(anchor){"
      + "anchor.removeAttribute('target');});})();";

  /**
   * Matched as plain substrings of the decoded, lower-cased URL, so broad markers hit widely:
   * "ads." also matches a host such as "uploads.example".
   */
  private static final String[] BLOCKED_MARKERS = {
      "bolsterate.net",
      "exposestrat.com",
      "onandasmilee.com",
      "doubleclick.net",
      "googlesyndication.com",
      "googleadservices.com",
      "adnxs.com",
      "amazon-adsystem.com",
      "scorecardresearch.com",
      "quantserve.com",
      "popads.net",
      "popcash.net",
      "propellerads",
      "exoclick",
      "juicyads",
      "trafficjunky",
      "adsterra",
      "hilltopads",
      "clickadu",
      "pushground",
      "monetag",
      "taboola",
      "outbrain",
      "mgid.com",
      "onclick",
      "popunder",
      "adserver",
      "adserv",
      "analytics",
      "google-analytics.com",
      "googletagmanager.com",
      "hotjar.com",
      "clarity.ms",
      "segment.io",
      "mixpanel.com",
      "amplitude.com",
      "sentry.io",
      "newrelic.com",
      "matomo",
      "facebook.com/tr",
      "/ads/",
      "ads."
  };

  /**
   * Checked through hasExtension, so a name only counts when it ends the URL or precedes '?', '#'
   * or '&'.
   */
  private static final String[] EXTRACTOR_BLOCKED_EXTENSIONS = {
      ".gif", ".png", ".jpg", ".jpeg", ".webp", ".avif", ".bmp", ".ico", ".svg",
      ".woff", ".woff2", ".ttf", ".otf", ".eot",
      ".mp3", ".m4a", ".aac", ".flac", ".ogg",
      ".ts", ".m4s", ".cmfv", ".cmfa"
  };

  public static void configure(@Nullable WebView webView) {
    if (webView == null) return;
    WebSettings settings = webView.getSettings();
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      settings.setSafeBrowsingEnabled(true);
    }
    // The file chooser is answered with null so the page's request completes empty, geolocation is
    // denied without being remembered, and returning false from onCreateWindow refuses every new
    // window.
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(
          WebView view,
          ValueCallback<Uri[]> filePathCallback,
          FileChooserParams fileChooserParams) {
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        return true;
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(
          String origin,
          GeolocationPermissions.Callback callback) {
        if (callback != null) {
          callback.invoke(origin, false, false);
        }
      }

      @Override
      public boolean onCreateWindow(
          WebView view,
          boolean isDialog,
          boolean isUserGesture,
          Message resultMsg) {
        return false;
      }
    });
    // The empty listener means download requests are dropped.
    webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
    });
  }

  /**
   * Runs configure first, so the extractor keeps every base restriction before images are turned
   * off.
   */
  public static void configureExtractor(@Nullable WebView webView) {
    configure(webView);
    if (webView == null) return;
    WebSettings settings = webView.getSettings();
    settings.setLoadsImagesAutomatically(false);
    settings.setBlockNetworkImage(true);
    settings.setGeolocationEnabled(false);
  }

  public static void injectPopupGuard(@Nullable WebView webView) {
    if (webView == null) return;
    webView.evaluateJavascript(POPUP_GUARD_SCRIPT, null);
    webView.evaluateJavascript(MEDIA_MUTE_SCRIPT, null);
  }

  /**
   * The stop script must run before about:blank replaces the page; a RuntimeException is swallowed
   * so callers such as destroy can go on.
   */
  public static void stopMedia(@Nullable WebView webView) {
    if (webView == null) return;
    try {
      webView.evaluateJavascript(MEDIA_STOP_SCRIPT, null);
      webView.onPause();
      webView.stopLoading();
      webView.loadUrl("about:blank");
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Each stage has its own try so a failing step never skips webView.destroy(), which sits in
   * finally; clearing the WebViewClient first keeps it from seeing the about:blank load.
   */
  static void destroy(@Nullable WebView webView) {
    if (webView == null) return;
    try {
      webView.setWebViewClient(null);
      stopMedia(webView);
    } catch (RuntimeException | LinkageError exception) {
      Log.w("VoltraWebView", "Unable to stop unavailable WebView", exception);
    }
    try {
      if (webView.getParent() instanceof ViewGroup) {
        ((ViewGroup) webView.getParent()).removeView(webView);
      }
    } catch (RuntimeException | LinkageError exception) {
      Log.w("VoltraWebView", "Unable to detach unavailable WebView", exception);
    } finally {
      try {
        webView.destroy();
      } catch (RuntimeException | LinkageError exception) {
        Log.w("VoltraWebView", "Unable to destroy unavailable WebView", exception);
      }
    }
  }

  public static boolean shouldBlockResource(@Nullable String url) {
    if (TextUtils.isEmpty(url)) return false;
    // Decoding first lets percent-encoded markers match the same as plain ones.
    String decoded = Uri.decode(url).toLowerCase(Locale.ROOT);
    if (hasExtension(decoded, ".gif")) return true;
    for (String marker : BLOCKED_MARKERS) {
      if (decoded.contains(marker)) return true;
    }
    return false;
  }

  public static boolean shouldBlockExtractorResource(@Nullable String url) {
    // An empty URL is blocked here, although shouldBlockResource lets it pass.
    if (shouldBlockResource(url) || TextUtils.isEmpty(url)) return true;
    String decoded = Uri.decode(url).toLowerCase(Locale.ROOT);
    for (String extension : EXTRACTOR_BLOCKED_EXTENSIONS) {
      if (hasExtension(decoded, extension)) return true;
    }
    return decoded.contains("/segment")
        || decoded.contains("/seg-")
        || decoded.contains("chunk")
        || decoded.contains("/frag(")
        || decoded.contains("audio-only")
        || decoded.contains("audio_only")
        || decoded.contains("pixel.gif")
        || decoded.contains("tracking-pixel")
        || decoded.contains("beacon")
        || decoded.contains("telemetry");
  }

  public static boolean shouldBlockNavigation(@Nullable String url) {
    // Empty URLs and any scheme other than http or https are blocked.
    if (TextUtils.isEmpty(url) || shouldBlockResource(url)) return true;
    String scheme = Uri.parse(url).getScheme();
    return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
  }

  public static boolean hasDifferentHost(
      @Nullable String committedUrl,
      @Nullable String requestedUrl) {
    // Returns false when either host is missing, so an unknown host never counts as different.
    if (TextUtils.isEmpty(committedUrl) || TextUtils.isEmpty(requestedUrl)) return false;
    String committedHost = Uri.parse(committedUrl).getHost();
    String requestedHost = Uri.parse(requestedUrl).getHost();
    return !TextUtils.isEmpty(committedHost)
        && !TextUtils.isEmpty(requestedHost)
        && !committedHost.equalsIgnoreCase(requestedHost);
  }

  public static WebResourceResponse emptyResponse() {
    // A null data stream gives the page an empty text response.
    return new WebResourceResponse("text/plain", "utf-8", null);
  }

  // Matches the extension only when it ends the URL or is followed by a query, fragment or parameter.
  private static boolean hasExtension(String content, String extension) {
    // Only the first occurrence is checked: "/logo.gif?v=2" ends at '?' and matches, while
    // "/a.gifts" is followed by 't' and does not.
    int index = content.indexOf(extension);
    if (index < 0) return false;
    int end = index + extension.length();
    return end == content.length()
        || content.charAt(end) == '?'
        || content.charAt(end) == '#'
        || content.charAt(end) == '&';
  }
}
