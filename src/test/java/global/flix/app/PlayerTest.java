/*
 * Drives NativePlayer, the object the page reaches as "FLIXNative", with the calls page script
 * makes. Stubs serves the media, and the Page shadow records each window.__flixNative event pushed
 * back into the WebView. Events arrive from player work off the main thread, so each test waits
 * for them. A mark of the scripts already seen makes a later wait skip events from earlier steps.
 * The tests check the view stack under the page, the page background, the playback controls,
 * subtitle tracks and error reporting.
 */
package global.flix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** The page's video bridge, driven as the page drives it, against the media host stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class PlayerTest {
  private Stubs stubs;
  private MainActivity activity;
  private WebView web;
  private FrameLayout root;
  private Page page;
  private NativePlayer bridge;

  @Before
  public void launch() throws Exception {
    stubs = new Stubs();
    activity = Apps.launch(Apps.launcher()).get();
    web = Apps.web(activity);
    root = (FrameLayout) web.getParent();
    page = Shadow.extract(web);
    bridge = (NativePlayer) page.getJavascriptInterface("FLIXNative");
  }

  @After
  public void close() {
    stubs.close();
  }

  /** Runs the app until the page receives this event after the first `mark` scripts. */
  private JSONObject await(String type, int mark) throws InterruptedException {
    // Apps.await pumps the main looper with its clock moving for up to 10 seconds; on failure,
    // every script sent is listed so the message shows what did arrive.
    JSONObject data = Apps.await(() -> page.event(type, mark), 10_000);
    if (data == null) throw new AssertionError("no \"" + type + "\" event in " + page.scripts);
    return data;
  }

  private void loadClip() throws Exception {
    // Because autoplay is false, the first loadedmetadata reports paused; the single subtitle
    // entry is what the tracks event later lists with the label English.
    bridge.load(new JSONObject().put("url", stubs.url("media/clip.wav")).put("start", 0.1)
        .put("autoplay", false).put("subs", new org.json.JSONArray().put(new JSONObject()
            .put("url", stubs.url("media/clip.vtt")).put("lang", "en").put("label", "English")))
        .toString());
  }

  private Player player() {
    // The PlayerView is expected as the bottom child of the WebView's parent, as
    // loadPlaysUnderThePage asserts.
    return ((PlayerView) root.getChildAt(0)).getPlayer();
  }

  @Test
  public void loadPlaysUnderThePage() throws Exception {
    loadClip();
    assertTrue(await("loadedmetadata", 0).getBoolean("paused"));
    await("canplay", 0);
    JSONObject english = await("tracks", 0).getJSONArray("text").getJSONObject(0);
    assertEquals("English", english.getString("label"));
    // The order is video at index 0, subtitles at 1 and the WebView on top at 2, with a
    // transparent page background so the video shows through.
    assertTrue(root.getChildAt(0) instanceof PlayerView);
    assertTrue(root.getChildAt(1) instanceof SubtitleView);
    assertEquals(web, root.getChildAt(2));
    assertEquals(Color.TRANSPARENT, page.getBackgroundColor());

    // Events from the first load lie before this mark, so only the second load's loadedmetadata
    // counts; a child count still of three means the views are reused, not stacked again.
    int mark = page.scripts.size();
    loadClip();
    await("loadedmetadata", mark);
    assertEquals(3, root.getChildCount());
  }

  @Test
  public void controlsReachThePlayer() throws Exception {
    loadClip();
    await("canplay", 0);
    // The mark is taken before play, so the paused=false answer belongs to play and not to the
    // earlier canplay.
    int mark = page.scripts.size();
    bridge.play();
    assertFalse(await("play", mark).getBoolean("paused"));
    bridge.pause();
    bridge.seek(1.5);
    bridge.rate(2);
    bridge.volume(0.5);
    // Taken after all four commands, so the timeupdate read reflects them all: still paused and at
    // 1.5 seconds.
    mark = page.scripts.size();
    JSONObject status = await("timeupdate", mark);
    assertTrue(status.getBoolean("paused"));
    assertEquals(1.5, status.getDouble("t"), 0.001);
    assertEquals(2f, player().getPlaybackParameters().speed, 0);
    assertEquals(0.5f, player().getVolume(), 0);

    bridge.stop();
    // stop's teardown is expected to be posted; after the drain only the WebView remains and the
    // background is black again.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, root.getChildCount());
    assertEquals(Color.BLACK, page.getBackgroundColor());

    loadClip();
    await("canplay", mark);
    // A new page starting while a clip is loaded is expected to tear the player down exactly as
    // stop does.
    page.getWebViewClient().onPageStarted(web, BuildConfig.START_URL, null);
    assertEquals(1, root.getChildCount());
    assertEquals(Color.BLACK, page.getBackgroundColor());
  }

  @Test
  public void subtitlesTurnOnAndOff() throws Exception {
    loadClip();
    // textOn is -1 while no subtitle is shown, and otherwise the index given to text, here 0.
    assertEquals(-1, await("tracks", 0).getInt("textOn"));
    int mark = page.scripts.size();
    bridge.text(0);
    assertEquals(0, await("tracks", mark).getInt("textOn"));
    mark = page.scripts.size();
    bridge.text(-1);
    assertEquals(-1, await("tracks", mark).getInt("textOn"));
  }

  @Test
  public void hlsPlaylistLoads() throws Exception {
    bridge.load(new JSONObject().put("url", stubs.url("media/hls/index.m3u8")).put("hls", true)
        .toString());
    assertNotNull(await("loadedmetadata", 0));
  }

  @Test
  public void badRequestReachesThePageAsAnError() throws Exception {
    // Input that is not JSON is expected to come back to the page as an error event with a
    // message, while the activity keeps running.
    bridge.load("not json");
    assertFalse(await("error", 0).getString("message").isEmpty());
    assertFalse(activity.isFinishing());
  }
}
