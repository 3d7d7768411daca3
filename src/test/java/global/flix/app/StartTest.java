/*
 * Launches MainActivity as the launcher does and through VIEW links, then checks what the first
 * load sets up: the start page, the user-agent suffix, the "FLIXNative" bridge and the screen-on
 * flag. It also checks which hosts a link may open directly.
 */
package global.flix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app's start: MainActivity launched as the launcher launches it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherStartShowsTheFrontEnd() {
    ActivityController<MainActivity> app = Apps.launch(Apps.launcher());
    WebView web = Apps.web(app.get());
    ShadowWebView page = shadowOf(web);
    assertEquals(BuildConfig.START_URL, page.getLastLoadedUrl());
    // Checked with endsWith, so the WebView's default agent string is kept ahead of the app's own
    // token.
    assertTrue(web.getSettings().getUserAgentString().endsWith(" FLIXApp/1.0.7"));
    assertTrue(page.getJavascriptInterface("FLIXNative") instanceof NativePlayer);
    assertNotEquals(0, Apps.keepScreenOn(app.get()));

    // A VIEW intent delivered to the running activity loads its link in the same WebView.
    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.streamhost.example/title/7")));
    assertEquals("https://www.streamhost.example/title/7", page.getLastLoadedUrl());
  }

  @Test
  public void linksOpenTheirPageOnlyOnTheAppsHost() {
    String title = "https://www.streamhost.example/title/42";
    assertEquals(title, shadowOf(Apps.open(title)).getLastLoadedUrl());
    // A link on any other host is not loaded; the app opens START_URL instead.
    assertEquals(BuildConfig.START_URL,
        shadowOf(Apps.open("https://other.example/title/42")).getLastLoadedUrl());
  }
}
