/*
 * Relaunches MainActivity in a new task after this app's own package is replaced, but only when
 * Updater's "started" mark is recent. The mark is removed before launching, so each update reopens
 * the app at most once.
 */
package global.flix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

        // A missing mark reads as 0, which always fails the age check.
        long started = Updater.prefs(c).getLong("started", 0);
        // Only reopen the app if an update was started from it within the last 15 minutes.
        if (System.currentTimeMillis() - started > 15 * 60 * 1000) return;

        Updater.prefs(c).edit().remove("started").apply();
        try {
            c.startActivity(new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignore) {}
    }
}
