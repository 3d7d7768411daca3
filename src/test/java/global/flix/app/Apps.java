package global.flix.app;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the app as the system does; the update check goes nowhere unless a test sets "url". */
final class Apps {
  private Apps() {}

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    android.content.SharedPreferences prefs = Updater.prefs(RuntimeEnvironment.getApplication());
    if (!prefs.contains("url")) prefs.edit().putString("url", "").commit();
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Opens a link in the app as a VIEW intent does and returns the app's WebView. */
  static WebView open(String url) {
    return web(launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))).get());
  }

  /**
   * Runs the main looper, its clock moving, until probe answers, for work that comes back from
   * other threads.
   */
  static <T> T await(java.util.function.Supplier<T> probe, long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
          .idleFor(java.time.Duration.ofMillis(10));
      T answer = probe.get();
      if (answer != null) return answer;
    }
    return null;
  }

  static int keepScreenOn(MainActivity activity) {
    return activity.getWindow().getAttributes().flags
        & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
  }

  static WebView web(MainActivity activity) {
    FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
    FrameLayout frame = (FrameLayout) root.getChildAt(0);
    for (int i = 0; i < frame.getChildCount(); i++)
      if (frame.getChildAt(i) instanceof WebView) return (WebView) frame.getChildAt(i);
    throw new AssertionError("no WebView");
  }
}
