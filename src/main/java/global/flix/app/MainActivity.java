/*
 * Hosts the app's web front end in a full-screen WebView and adds native behaviour around it: a
 * JavaScript bridge to NativePlayer, link routing that keeps the app's own HTTPS domains inside
 * the WebView, a load watchdog with an offline page, fullscreen video, picture-in-picture and a
 * layered Back key. onCreate builds the views, settings and clients before the first load. Every
 * navigation goes through load(), which arms the watchdog that onPageFinished or showOffline
 * cancels. Lifecycle callbacks share stoppedAt, offline and the native player's state to decide
 * whether to reload, redraw or pause.
 */
package global.flix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.HashSet;

public class MainActivity extends Activity {

  /**
   * Four hours. onResume compares time spent stopped against this to reload the start page and
   * re-run the update check.
   */
  private static final long STALE_MS = 4L * 60 * 60 * 1000;
  /**
   * Two hours without input, with no native playback, lets the idle check drop the keep-screen-on
   * flag.
   */
  private static final long IDLE_MS = 2L * 60 * 60 * 1000;
  /**
   * A load that hasn't reached onPageFinished after 20 seconds shows the timed-out offline page.
   */
  private static final long LOAD_MS = 20_000;
  // Hides AV1, VP8/VP9 and HEVC support from the page (MediaSource,
  // ManagedMediaSource, canPlayType and MediaCapabilities) so players fall
  // back to H.264. Injected at document start on the YouTube origins only.
  private static final String H264_ONLY = "(function(){var no=/av01|vp0?9|vp8|hev1|hvc1/i;var M=window.MediaSource;if(M&&M.isTypeSupported){var f=M.isTypeSupported.bind(M);M.isTypeSupported=function(t){return no.test(t)?false:f(t)};}var W=window.ManagedMediaSource;if(W&&W.isTypeSupported){var g=W.isTypeSupported.bind(W);W.isTypeSupported=function(t){return no.test(t)?false:g(t)};}var P=HTMLMediaElement.prototype,c=P.canPlayType;P.canPlayType=function(t){return no.test(t)?'':c.call(this,t)};var mc=navigator.mediaCapabilities;if(mc&&mc.decodingInfo){var d=mc.decodingInfo.bind(mc);mc.decodingInfo=function(o){var t=o&&o.video&&o.video.contentType||'';return no.test(t)?Promise.resolve({supported:false,smooth:false,powerEfficient:false}):d(o)};}})();";
  /**
   * All delayed work runs on the main looper, so these runnables can touch views and fields
   * without locking; onDestroy clears every pending callback.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Runnable loadWatchdog = () -> showOffline(true);
  /**
   * Reschedules itself every minute until onDestroy removes it. For example, if the last input was
   * at t and the check runs at t + 2 h + 30 s with no native playback, the flag is cleared;
   * onUserInteraction adds it back.
   */
  private final Runnable idleCheck = new Runnable() {
    public void run() {
      if ((nativePlayer == null || !nativePlayer.playing())
          && SystemClock.elapsedRealtime() - lastInput > IDLE_MS)
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      ui.postDelayed(this, 60_000);
    }
  };
  /**
   * Starts at construction, so the idle clock counts from launch even before any input.
   */
  private long lastInput = SystemClock.elapsedRealtime();
  private WebView web;
  private FrameLayout root;
  private View fullscreenView;
  private WebChromeClient.CustomViewCallback fullscreenCallback;
  private NativePlayer nativePlayer;
  private Updater updater;
  private boolean offline;
  /** Registered in onCreate on API 24 and later, and unregistered in onDestroy. */
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Zero means "not stopped since the last resume"; onResume then treats the absence as zero
   * length.
   */
  private long stoppedAt;
  /**
   * Time of the first Back press on the home screen; a second press within 2500 ms closes the
   * activity.
   */
  private long backAt;
  private boolean isTv;

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  protected void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The screen stays on from launch until idleCheck removes the flag.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Detected before the user agent is built; pipSupported and onWindowFocusChanged also read
    // this field.
    isTv = detectTv();

    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    web = new WebView(this);
    // Black behind the page until it paints, matching root.
    web.setBackgroundColor(Color.BLACK);
    root.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setSupportZoom(false);
    // On a TV this yields, for example, "... FLIXApp/1.0.7 SmartTV". STORE is appended with no
    // separator.
    s.setUserAgentString(s.getUserAgentString() + " FLIXApp/" + BuildConfig.VERSION_NAME
        + (isTv ? " SmartTV" : "") + BuildConfig.STORE);

    nativePlayer = new NativePlayer(this, root, web);
    // The page reaches the native player through the global name FLIXNative.
    web.addJavascriptInterface(nativePlayer, "FLIXNative");

    // Without this WebView feature the codec filter is not installed, and pages see the full codec
    // list.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
      WebViewCompat.addDocumentStartJavaScript(web, H264_ONLY,
          new HashSet<>(Arrays.asList("https://www.youtube-nocookie.com", "https://www.youtube.com")));

    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(web, true);

    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true stops the WebView from loading the URL; handOff decides which URLs stay
        // in the app.
        return handOff(request.getUrl());
      }

      @Override
      @SuppressWarnings("deprecation")
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handOff(Uri.parse(url));
      }

      @Override
      public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        // Any new navigation releases the native player, so playback doesn't outlive the page that
        // started it.
        nativePlayer.release();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        ui.removeCallbacks(loadWatchdog);
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed subresources are ignored; only a failed main document switches to the offline
        // page.
        if (request.isForMainFrame()) showOffline(false);
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request,
          android.webkit.WebResourceResponse response) {
        // Only 5xx responses count as offline; 4xx pages are shown as the server sent them.
        if (request.isForMainFrame() && response != null && response.getStatusCode() >= 500)
          showOffline(false);
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // After the render process dies, the WebView can't be reused. It is removed and destroyed,
        // and web is nulled, which the null guards in the key and lifecycle methods rely on;
        // recreate() then builds a fresh activity. Returning true keeps the app process alive.
        if (nativePlayer != null) nativePlayer.release();
        root.removeView(web);
        web.destroy();
        web = null;
        recreate();
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        if (fullscreenView != null) {
          // One fullscreen view at a time; reject the nested request
          callback.onCustomViewHidden();
          return;
        }
        fullscreenView = view;
        fullscreenCallback = callback;
        root.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The WebView is hidden under the custom view and shown again in leaveFullscreen.
        web.setVisibility(View.GONE);
        hideSystemBars();
      }

      @Override
      public void onHideCustomView() {
        leaveFullscreen();
      }
    });

    // A deep link to the app host opens directly; anything else starts at START_URL.
    load(startUrl(getIntent()));

    if (android.os.Build.VERSION.SDK_INT >= 24) {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      // If registration throws, the app loses the reconnect reload, but the offline page still
      // retries on its own 10-second timer.
      if (cm != null) try {
        cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
          @Override
          public void onAvailable(android.net.Network network) {
            ui.post(() -> {
              // Reloads only while the offline page is showing, so regaining the network never
              // interrupts a working page. The work is posted because this callback doesn't arrive
              // on the main thread.
              if (offline) load(BuildConfig.START_URL);
            });
          }
        });
      } catch (Exception ignored) {
      }
    }
    ui.postDelayed(idleCheck, 60_000);
    updater = new Updater(this);
    updater.check(false);
  }

  // Every load re-arms the watchdog that shows the offline page when the
  // page doesn't finish in time.
  private void load(String url) {
    // Clearing offline first stops a later network callback from reloading a page that is already
    // loading.
    offline = false;
    ui.removeCallbacks(loadWatchdog);
    ui.postDelayed(loadWatchdog, LOAD_MS);
    web.loadUrl(url);
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    // Any key or touch resets the idle clock and restores the keep-screen-on flag that idleCheck
    // may have cleared.
    lastInput = SystemClock.elapsedRealtime();
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private boolean handOff(Uri uri) {
    // A null scheme or host becomes empty, so the comparisons below can't throw; a mailto: link,
    // for instance, has no host and goes external.
    String scheme = uri.getScheme() == null ? "" : uri.getScheme();
    String host = uri.getHost() == null ? "" : uri.getHost();
    boolean inApp = scheme.equals("https") && (host.equals(BuildConfig.HOST)
        || host.endsWith(".put.io") || host.equals("put.io")
        || host.endsWith(".stripe.com") || host.equals("stripe.com")
        || host.endsWith(".supabase.co"));
    // The offline page's own retry navigates here rather than through load(), so it clears offline
    // and arms the watchdog the same way.
    if (inApp && offline) {
      offline = false;
      ui.postDelayed(loadWatchdog, LOAD_MS);
    }
    if (inApp) return false;
    try {
      // Unhandled schemes are silently dropped, but the method still returns true, so the WebView
      // never tries to load them itself.
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException ignored) {
    }
    return true;
  }

  private String startUrl(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    // The host must equal HOST exactly; subdomains and other hosts fall back to the start URL.
    if (data != null && BuildConfig.HOST.equals(data.getHost())) return data.toString();
    return BuildConfig.START_URL;
  }

  private void showOffline(boolean timedOut) {
    // Setting offline lets the network callback reload START_URL once connectivity returns.
    offline = true;
    ui.removeCallbacks(loadWatchdog);
    // Both the button and the 10-second timer go to START_URL, not the URL that failed. timedOut
    // only changes the wording.
    String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
        + "<body style='margin:0;background:#0b0b0c;color:#f2f2f3;font-family:sans-serif;display:flex;"
        + "align-items:center;justify-content:center;height:100vh;text-align:center'><div style='padding:24px'>"
        + "<h1 style='font-size:2em'>" + (timedOut ? "FLIX is taking too long" : "No connection") + "</h1>"
        + "<p style='color:#b9b9c0'>" + (timedOut ? "It will try again by itself in a moment."
        : "FLIX needs the internet. It will try again by itself when the connection is back.") + "</p>"
        + "<button id='r' autofocus onclick=\"location.href='" + BuildConfig.START_URL + "'\" "
        + "style='margin-top:1em;padding:.8em 2em;font-size:1.2em;border:0;border-radius:10px;"
        + "background:#dd0d14;color:#fff'>Try again</button></div>"
        + "<script>document.getElementById('r').focus();setTimeout(function(){location.href='"
        + BuildConfig.START_URL + "'},10000)</script></body></html>";
    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
  }

  static boolean isTv(android.app.Activity activity) {
    // Always false for any activity that isn't a MainActivity.
    return activity instanceof MainActivity && ((MainActivity) activity).isTv;
  }

  static boolean pipSupported(android.app.Activity activity) {
    // TVs are excluded even when they report the picture-in-picture feature; API 26 or later is
    // required.
    return android.os.Build.VERSION.SDK_INT >= 26 && !isTv(activity)
        && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }

  void enterPip(float ratio) {
    if (!pipSupported(this) || android.os.Build.VERSION.SDK_INT < 26) return;
    // The ratio is clamped to 0.42–2.39 and stored in thousandths; for example, 1.7777 becomes
    // 1778/1000. The activity enters picture-in-picture with those params.
    float clamped = Math.max(0.42f, Math.min(2.39f, ratio));
    try {
      enterPictureInPictureMode(new PictureInPictureParams.Builder()
          .setAspectRatio(new android.util.Rational(Math.round(clamped * 1000), 1000)).build());
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onPictureInPictureModeChanged(boolean inPip, android.content.res.Configuration config) {
    super.onPictureInPictureModeChanged(inPip, config);
    // INVISIBLE, rather than GONE, keeps the WebView's layout while the PiP window shows native
    // content.
    if (web != null) web.setVisibility(inPip ? View.INVISIBLE : View.VISIBLE);
  }

  @Override
  protected void onStop() {
    super.onStop();
    stoppedAt = SystemClock.elapsedRealtime();
    // In multi-window mode the player keeps running; otherwise leaving the screen sends it to the
    // background.
    if (nativePlayer != null
        && (android.os.Build.VERSION.SDK_INT < 24 || !isInMultiWindowMode())) nativePlayer.background();
  }

  private boolean detectTv() {
    android.app.UiModeManager mode = (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);
    // A TV is recognised by UI mode, the leanback feature or the Fire TV feature string.
    if (mode != null && mode.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
      return true;
    PackageManager pm = getPackageManager();
    return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        || pm.hasSystemFeature("amazon.hardware.fire_tv");
  }

  @SuppressWarnings("deprecation")
  private void hideSystemBars() {
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
  }

  @SuppressWarnings("deprecation")
  private void leaveFullscreen() {
    if (fullscreenView == null) return;
    root.removeView(fullscreenView);
    fullscreenView = null;
    web.setVisibility(View.VISIBLE);
    // The WebView is notified only after the custom view is gone and the page is visible again.
    if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
    fullscreenCallback = null;
    if (isTv) hideSystemBars();
    else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Focus returning, for example after a dialog, can bring the bars back, so they are hidden
    // again on TVs and in fullscreen.
    if (hasFocus && (isTv || fullscreenView != null)) hideSystemBars();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // web is null between a render crash and recreate().
    if (web == null) return super.onKeyDown(keyCode, event);
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back inside fullscreen leaves fullscreen
      if (fullscreenView != null) {
        leaveFullscreen();
        return true;
      }
      // 1) The web layer handles its own history/modals
      web.evaluateJavascript(
          "(window.flixBack && window.flixBack()) === true", result -> {
            if ("true".equals(result)) return;
            // 2) Web client with history
            if (web.canGoBack()) {
              web.goBack();
              return;
            }
            // 3) Home screen: "Back again to close" pattern
            if (SystemClock.elapsedRealtime() - backAt < 2500) {
              finish();
            } else {
              backAt = SystemClock.elapsedRealtime();
              Toast.makeText(MainActivity.this, "Press Back again to close FLIX", Toast.LENGTH_SHORT).show();
            }
          });
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only an intent carrying a URI triggers a load; startUrl still falls back to START_URL for
    // foreign hosts.
    if (web != null && intent.getData() != null) load(startUrl(intent));
  }

  @Override
  protected void onSaveInstanceState(android.os.Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (web == null) return;
    // In multi-window mode the WebView keeps running while visible. Cookies are flushed on every
    // pause so the login survives a process kill.
    if (android.os.Build.VERSION.SDK_INT < 24 || !isInMultiWindowMode()) web.onPause();
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (web == null) return;
    web.onResume();
    // Stopped 5 h ago gives 18,000,000 ms, which exceeds STALE_MS (14,400,000), so the start page
    // reloads unless the native player is active.
    long elapsed = stoppedAt == 0 ? 0 : SystemClock.elapsedRealtime() - stoppedAt;
    stoppedAt = 0;
    // An active native player keeps the current page; otherwise a long
    // absence reloads the start page.
    boolean active = nativePlayer != null && nativePlayer.active();
    if (elapsed > STALE_MS && !active) {
      load(BuildConfig.START_URL);
    } else if (active) {
      nativePlayer.redraw();
    }
    if (elapsed > STALE_MS && updater != null) updater.check(false);
  }

  @Override
  protected void onDestroy() {
    // Removes the watchdog and the repeating idle check before the WebView is destroyed.
    ui.removeCallbacksAndMessages(null);
    // Unregistered so that a later reconnect can't reach this activity or its destroyed WebView.
    if (networkCallback != null) try {
      ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
    } catch (Exception ignored) {
    }
    if (nativePlayer != null) nativePlayer.release();
    if (web != null) web.destroy();
    super.onDestroy();
  }
}
