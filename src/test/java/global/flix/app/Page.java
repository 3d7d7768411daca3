package global.flix.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page's side of the bridge: keeps every window.__flixNative call the WebView is asked for. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
  private static final Pattern EVENT = Pattern.compile("window\\.__flixNative\\(\"(\\w+)\",(.*)\\)$");
  final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }

  /** The data of the first event of this type sent after the first `from` scripts, or null. */
  JSONObject event(String type, int from) {
    for (String script : scripts.subList(from, scripts.size())) {
      Matcher m = EVENT.matcher(script);
      if (m.find() && m.group(1).equals(type)) {
        try {
          return new JSONObject(m.group(2));
        } catch (Exception e) {
          throw new AssertionError(script, e);
        }
      }
    }
    return null;
  }
}
