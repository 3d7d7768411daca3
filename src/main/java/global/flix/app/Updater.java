/*
 * The app's self-update. check() reads version.json from the update address off the main thread;
 * a newer versionCode is offered in a dialog (or, with AUTO_UPDATE, downloaded at once). The APK is
 * downloaded into the cache and handed to the system installer through the FileProvider declared
 * in the manifest, after the "started" mark that UpdateReceiver reads is set in prefs().
 */
package global.flix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Updater {

  private static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".updates";
  private final Activity activity;
  private final Handler ui = new Handler(Looper.getMainLooper());

  Updater(Activity activity) {
    this.activity = activity;
  }

  /**
   * Holds "started", when an update was last handed to the installer, and "url", which replaces
   * BuildConfig.UPDATE_URL when set.
   */
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("updater", Context.MODE_PRIVATE);
  }

  void check(boolean manual) {
    String address = prefs(activity).getString("url", BuildConfig.UPDATE_URL);
    new Thread(() -> {
      try {
        URL versionUrl = new URL(address);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        fetch(versionUrl, json);
        JSONObject latest = new JSONObject(json.toString("UTF-8"));
        if (latest.getInt("versionCode") > BuildConfig.VERSION_CODE) {
          // "url" is relative to version.json's address unless it is absolute.
          URL apk = new URL(versionUrl, latest.getString("url"));
          String name = latest.optString("versionName");
          ui.post(() -> offer(name, apk));
          return;
        }
      } catch (Exception ignored) {
        // A network error or bad JSON ends the check quietly.
      }
      if (manual) ui.post(() ->
          Toast.makeText(activity, "FLIX is up to date", Toast.LENGTH_SHORT).show());
    }).start();
  }

  private void offer(String name, URL apk) {
    if (BuildConfig.AUTO_UPDATE) {
      download(apk);
      return;
    }
    if (activity.isFinishing()) return;
    new AlertDialog.Builder(activity)
        .setTitle("Update available")
        .setMessage("FLIX " + name + " is available.")
        .setPositiveButton("Update", (dialog, which) -> download(apk))
        .setNegativeButton("Later", null)
        .show();
  }

  private void download(URL apk) {
    File file = new File(new File(activity.getCacheDir(), "updates"), "flix.apk");
    new Thread(() -> {
      try {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
          fetch(apk, out);
        }
      } catch (Exception e) {
        // A failed download ends quietly, with no mark set.
        return;
      }
      ui.post(() -> install(file));
    }).start();
  }

  private void install(File file) {
    prefs(activity).edit().putLong("started", System.currentTimeMillis()).apply();
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(FileProvider.getUriForFile(activity, AUTHORITY, file),
            "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
    }
  }

  private static void fetch(URL url, OutputStream out) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(20_000);
    conn.setReadTimeout(30_000);
    try (InputStream in = conn.getInputStream()) {
      byte[] buf = new byte[16 * 1024];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    } finally {
      conn.disconnect();
    }
  }
}
