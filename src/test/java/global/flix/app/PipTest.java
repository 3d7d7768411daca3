/*
 * Checks the page bridge's picture-in-picture calls under Robolectric. Each test first turns on
 * the picture-in-picture system feature and launches MainActivity from the launcher. It then takes
 * the NativePlayer registered on the WebView as "FLIXNative" and calls it the way page script
 * would. On a phone the mode is expected to be entered, with the WebView hidden while in it; on a
 * TV both the capability answer and the request are expected to refuse.
 */
package global.flix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PipTest {
  private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();

  @Before
  public void pipFeature() {
    // Runs before every test, so each one starts on a device reporting picture-in-picture support;
    // the TV test adds the leanback feature on top instead of removing this one.
    shadowOf(packages).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
  }

  @Test
  public void pageButtonEntersPictureInPicture() {
    MainActivity activity = Apps.launch(Apps.launcher()).get();
    WebView web = Apps.web(activity);
    NativePlayer bridge = (NativePlayer) shadowOf(web).getJavascriptInterface("FLIXNative");
    assertTrue(bridge.canPip());
    bridge.pip();
    // The request is expected to reach the activity through a post to the main looper, so the
    // looper is drained before the mode is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isInPictureInPictureMode());

    // The mode-change callback is called by hand for both states: INVISIBLE, not GONE, while in
    // the mode, and VISIBLE after leaving it.
    activity.onPictureInPictureModeChanged(true, new Configuration());
    assertEquals(View.INVISIBLE, web.getVisibility());
    activity.onPictureInPictureModeChanged(false, new Configuration());
    assertEquals(View.VISIBLE, web.getVisibility());
  }

  @Test
  public void noPictureInPictureOnTv() {
    // The feature is set before launch so that the activity sees a TV device from its start.
    shadowOf(packages).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    MainActivity activity = Apps.launch(Apps.launcher()).get();
    NativePlayer bridge =
        (NativePlayer) shadowOf(Apps.web(activity)).getJavascriptInterface("FLIXNative");
    assertFalse(bridge.canPip());
    // pip() is still called and the looper drained, so the test covers a refused request as well
    // as a false canPip answer.
    bridge.pip();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isInPictureInPictureMode());
  }
}
