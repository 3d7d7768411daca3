/*
 * Tests MainActivity's work around its WebView. The tests call the WebView client, chrome client,
 * key and lifecycle hooks directly, as the WebView or the system would, and read results from
 * Robolectric shadows. The cases are which links stay in the WebView, the 20-second slow-load
 * page, and the no-connection page with its reload when the network returns. Fullscreen video, the
 * back-key chain, reloading after a long absence, the screen-on timeout and recovery from a dead
 * renderer are covered too. Time moves through the main looper's clock, except where update checks
 * run on other threads.
 */
package global.flix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's jobs around the page, with the page's part played here. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  private static final String TITLE = "https://www.streamhost.example/title/42";

  /**
   * idleFor runs each main-looper task due within the given span and moves the clock forward, so
   * delayed timeouts fire without real waiting.
   */
  private static void idle(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  private static String offlinePage(WebView web) {
    // The offline pages are expected to arrive through loadDataWithBaseURL; null means none has
    // been loaded into this WebView.
    ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
    return page == null ? null : page.data;
  }

  private static java.util.Set<ConnectivityManager.NetworkCallback> networkCallbacks() {
    return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks();
  }

  private static void networkReturns() {
    // Simulates the network coming back by calling onAvailable on every registered callback; the
    // idle then runs whatever those callbacks post to the main thread.
    networkCallbacks().forEach(callback -> callback.onAvailable(null));
    idle(Duration.ZERO);
  }

  private static WebResourceRequest request(boolean mainFrame) {
    // A GET request for TITLE in which only isForMainFrame varies, since these tests expect errors
    // to count only for the main frame.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(TITLE); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private static WebResourceResponse status(int code) {
    // A response with only its status code set, for onReceivedHttpError.
    return new WebResourceResponse("text/html", "utf-8", code, "Status", Map.of(), null);
  }

  @Test
  public void onlyTheAppsHttpsDomainsStayInTheWebView() {
    WebView web = Apps.open(BuildConfig.START_URL);
    Activity activity = (Activity) web.getContext();
    WebViewClient client = shadowOf(web).getWebViewClient();
    // These https addresses on the app's own host and on the listed outside services are expected
    // to stay in the WebView, so false is returned.
    for (String url : new String[] {TITLE, "https://put.io/files", "https://app.put.io/",
        "https://stripe.com/", "https://checkout.stripe.com/pay", "https://db.supabase.co/"})
      assertFalse(url, client.shouldOverrideUrlLoading(web, url));
    // Another host, plain http on the app's own host, and a mail link are each expected to go out
    // as a VIEW intent with the same URL, with true returned.
    for (String url : new String[] {"https://other.example/", "http://www.streamhost.example/",
        "mailto:help@streamhost.example"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(web, url));
      Intent out = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, out.getAction());
      assertEquals(url, out.getDataString());
    }
    // With checkActivities on, starting an intent no activity can handle throws
    // ActivityNotFoundException; true here means the activity absorbs that and still keeps the
    // link out of the WebView.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, "nothing-handles-this:x"));
  }

  @Test
  public void slowLoadShowsTheOfflinePageUnlessThePageFinishes() {
    WebView web = Apps.open(BuildConfig.START_URL);
    // The page finishes at 19 seconds and the clock runs to 24, past the 20-second timeout, so no
    // offline page shows that finishing cancels it.
    idle(Duration.ofSeconds(19));
    shadowOf(web).getWebViewClient().onPageFinished(web, BuildConfig.START_URL);
    idle(Duration.ofSeconds(5));
    assertNull(offlinePage(web));

    web = Apps.open(BuildConfig.START_URL);
    // Without a finish, the slow-load text appears once 20 seconds have passed.
    idle(Duration.ofSeconds(20));
    assertTrue(offlinePage(web).contains("FLIX is taking too long"));
  }

  @Test
  public void failedMainPageShowsNoConnectionUntilTheNetworkReturns() {
    WebView web = Apps.open(TITLE);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // A subframe error and a 404 on the main frame are both expected to leave the page as it is;
    // after the network returns, the last loaded URL is still TITLE.
    client.onReceivedError(web, request(false), null);
    client.onReceivedHttpError(web, request(true), status(404));
    networkReturns();
    assertNull(offlinePage(web));
    assertEquals(TITLE, shadowOf(web).getLastLoadedUrl());

    // A main-frame network error shows No connection, and the network's return loads START_URL
    // rather than the failed TITLE.
    client.onReceivedError(web, request(true), null);
    assertTrue(offlinePage(web).contains("No connection"));
    networkReturns();
    assertEquals(BuildConfig.START_URL, shadowOf(web).getLastLoadedUrl());

    web = Apps.open(TITLE);
    client = shadowOf(web).getWebViewClient();
    // A 500 on the main frame is expected to count as no connection too.
    client.onReceivedHttpError(web, request(true), status(500));
    assertTrue(offlinePage(web).contains("No connection"));
    // The offline page's own retry is watched, and once it has loaded the network leaves it be.
    assertFalse(client.shouldOverrideUrlLoading(web, BuildConfig.START_URL));
    // The offline page's retry is itself timed, so after 20 seconds the slow-load page replaces
    // the No connection page.
    idle(Duration.ofSeconds(20));
    assertTrue(offlinePage(web).contains("FLIX is taking too long"));
    assertFalse(client.shouldOverrideUrlLoading(web, BuildConfig.START_URL));
    // Once the retry has finished, the network's return triggers no load, so the last loaded URL
    // stays TITLE.
    client.onPageFinished(web, BuildConfig.START_URL);
    networkReturns();
    assertEquals(TITLE, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void fullscreenVideoCoversThePageUntilBackOrHide() {
    WebView web = Apps.open(BuildConfig.START_URL);
    MainActivity activity = (MainActivity) web.getContext();
    FrameLayout root = (FrameLayout) web.getParent();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // Counts calls to each custom view's hide callback: slot 0 for the first video, slot 1 for the
    // second.
    int[] hidden = new int[2];
    View video = new View(activity);
    chrome.onShowCustomView(video, () -> hidden[0]++);
    // A second show while one view is already up is expected to be turned down at once through its
    // own callback, leaving the first view in place.
    chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
    assertEquals(video, root.getChildAt(1));
    assertEquals(2, root.getChildCount());
    assertEquals(View.GONE, web.getVisibility());
    assertEquals(1, hidden[1]);

    // Back during fullscreen returns true, removes the video, shows the WebView again and runs the
    // first view's callback.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, root.getChildCount());
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(1, hidden[0]);

    chrome.onShowCustomView(video, () -> hidden[0]++);
    // Hiding has the same effect as back, so the first slot's count reaches 2.
    chrome.onHideCustomView();
    assertEquals(1, root.getChildCount());
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(2, hidden[0]);
  }

  @Test
  public void backAsksThePageThenHistoryThenTwice() {
    WebView web = Apps.open(BuildConfig.START_URL);
    MainActivity activity = (MainActivity) web.getContext();
    ShadowWebView page = shadowOf(web);
    idle(Duration.ofSeconds(3));
    Runnable back = () -> activity.onKeyDown(KeyEvent.KEYCODE_BACK,
        new KeyEvent(0, KeyEvent.KEYCODE_BACK));

    // Back first asks the page through evaluateJavascript, and the answer given to the callback
    // decides the next step.
    back.run();
    assertTrue(page.getLastEvaluatedJavascript().contains("window.flixBack()"));
    page.setCanGoBack(true);
    // "true" means the page handled back itself, so goBack is not called even though history
    // exists.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, page.getGoBackInvocations());
    back.run();
    // "false" with history available falls back to the WebView's goBack.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, page.getGoBackInvocations());

    page.setCanGoBack(false);
    back.run();
    // Any other answer with no history, here "null", shows a toast and does not finish; a second
    // back two seconds later, again with no history, finishes the activity.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertEquals("Press Back again to close FLIX", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    idle(Duration.ofSeconds(2));
    back.run();
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  private static void awayFiveHours(ActivityController<MainActivity> app) {
    // The system clock moves five hours between stop and restart, so the resume sees a long
    // absence.
    app.pause().stop();
    ShadowSystemClock.advanceBy(Duration.ofHours(5));
    app.restart().start().resume();
  }

  @Test
  public void longAbsenceReloadsAndChecksForUpdatesUnlessAVideoIsOpen() throws Exception {
    try (Stubs stubs = new Stubs()) {
      // Points the update check at the stub server's version.json, so each check that runs shows a
      // dialog; the first await waits for the launch check's dialog.
      Updater.prefs(RuntimeEnvironment.getApplication()).edit()
          .putString("url", stubs.url("download/version.json")).commit();
      ActivityController<MainActivity> app =
          Apps.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(TITLE)));
      WebView web = Apps.web(app.get());
      Apps.await(() -> ShadowDialog.getShownDialogs().isEmpty() ? null : true, 5000);
      awayFiveHours(app);
      assertEquals(BuildConfig.START_URL, shadowOf(web).getLastLoadedUrl());
      // After the absence the page is expected back at START_URL and a second update dialog to
      // appear, two in all.
      Apps.await(() -> ShadowDialog.getShownDialogs().size() == 2 ? true : null, 5000);
      assertEquals(2, ShadowDialog.getShownDialogs().size());

      web.loadUrl(TITLE);
      NativePlayer bridge = (NativePlayer) shadowOf(web).getJavascriptInterface("FLIXNative");
      // With a clip loaded in the player, the same absence leaves the page alone, so TITLE stays
      // the last loaded URL.
      bridge.load(new JSONObject().put("url", stubs.url("media/clip.wav")).toString());
      idle(Duration.ZERO);
      awayFiveHours(app);
      assertEquals(TITLE, shadowOf(web).getLastLoadedUrl());
    }
  }

  @Test
  public void screenMaySleepAfterTwoIdleHoursUntilInput() {
    MainActivity activity = (MainActivity) Apps.open(BuildConfig.START_URL).getContext();
    // At 119 minutes the keep-screen-on flag is still set and at 121 it is cleared, so the
    // two-hour limit lies between; any user interaction sets it again.
    idle(Duration.ofMinutes(119));
    assertNotEquals(0, Apps.keepScreenOn(activity));
    idle(Duration.ofMinutes(2));
    assertEquals(0, Apps.keepScreenOn(activity));
    activity.onUserInteraction();
    assertNotEquals(0, Apps.keepScreenOn(activity));
  }

  @Test
  public void deadRendererIsDroppedAndTheActivityRecreated() {
    ActivityController<MainActivity> app = Apps.launch(Apps.launcher());
    MainActivity first = app.get();
    WebView web = Apps.web(first);
    // Returning true claims the renderer crash; the WebView is expected to be detached and
    // destroyed at once, and the activity destroyed once the looper runs.
    assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
    assertNull(web.getParent());
    assertTrue(shadowOf(web).wasDestroyCalled());
    idle(Duration.ZERO);
    assertTrue(first.isDestroyed());
    // Exactly one network callback is expected after recreation, so the destroyed activity's
    // registration must not remain beside the new one.
    assertEquals(1, networkCallbacks().size());
    assertEquals(BuildConfig.START_URL, shadowOf(Apps.web(app.get())).getLastLoadedUrl());
  }
}
