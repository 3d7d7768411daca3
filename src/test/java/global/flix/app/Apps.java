package global.flix.app;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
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

  /** Runs the main looper until probe answers, for work that comes back from another thread. */
  static <T> T await(java.util.function.Supplier<T> probe, long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
      T answer = probe.get();
      if (answer != null) return answer;
    }
    return null;
  }

  static WebView web(MainActivity activity) {
    FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
    FrameLayout frame = (FrameLayout) root.getChildAt(0);
    for (int i = 0; i < frame.getChildCount(); i++)
      if (frame.getChildAt(i) instanceof WebView) return (WebView) frame.getChildAt(i);
    throw new AssertionError("no WebView");
  }
}
