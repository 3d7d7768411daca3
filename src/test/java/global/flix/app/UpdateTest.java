/*
 * Runs the update path end to end, with MainActivity's launch check pointed by the "url"
 * preference at a version.json on the stub server. The offer dialog is awaited and accepted. The
 * install intent is then checked down to the APK bytes read back through its content URI, along
 * with the "started" mark. A last test sends the package-replaced broadcast and checks that the
 * app reopens only after a recent mark.
 */
package global.flix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = Updater.prefs(app);

  @Test
  public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
    try (Stubs stubs = new Stubs()) {
      prefs.edit().putString("url", stubs.url("download/version.json")).commit();
      MainActivity activity = Apps.launch(Apps.launcher()).get();
      // The check and the download run on their own threads and post back, so the looper is pumped
      // until a dialog shows.
      AlertDialog dialog = Apps.await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog(), 5000);
      assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.8"));

      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      Intent install = Apps.await(() -> shadowOf(activity).getNextStartedActivity(), 5000);
      assertEquals(Intent.ACTION_VIEW, install.getAction());
      assertEquals("application/vnd.android.package-archive", install.getType());
      assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Reading through the content resolver shows that the intent's URI resolves, through the
      // FileProvider, to the downloaded file with the served bytes.
      try (InputStream apk = activity.getContentResolver().openInputStream(install.getData())) {
        assertArrayEquals(Stubs.bytes("download/flix-1.0.8.apk"), apk.readAllBytes());
      }
      // The mark is written just before the installer starts, so it must fall within the last
      // minute.
      assertTrue(System.currentTimeMillis() - prefs.getLong("started", 0) < 60_000);
    }
  }

  @Test
  public void sameVersionIsNotOffered() throws Exception {
    try (Stubs stubs = new Stubs()) {
      prefs.edit().putString("url", stubs.url("download/current/version.json")).commit();
      Apps.launch(Apps.launcher());
      // A version.json whose versionCode is not above the app's own brings no dialog within 1.5
      // seconds.
      assertNull(Apps.await(ShadowAlertDialog::getLatestDialog, 1500));
    }
  }

  @Test
  public void receiverReopensTheAppOnlyAfterARecentUpdate() {
    Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());
    // A fresh mark makes the broadcast reopen MainActivity with FLAG_ACTIVITY_NEW_TASK and removes
    // the mark.
    prefs.edit().putLong("started", System.currentTimeMillis()).commit();
    app.sendBroadcast(replaced);
    shadowOf(Looper.getMainLooper()).idle();
    Intent reopen = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
    assertNotEquals(0, reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    assertFalse(prefs.contains("started"));

    // Sent with no mark left, then again with a 16-minute-old mark; neither starts anything, so a
    // mark that old no longer counts as recent.
    app.sendBroadcast(replaced);
    prefs.edit().putLong("started", System.currentTimeMillis() - 16 * 60 * 1000).commit();
    app.sendBroadcast(replaced);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
