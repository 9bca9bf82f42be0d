/*
 * Stand-in for the vendor update SDK (io.avm.update), which no registry serves. Entry.show calls
 * it at start; this stand-in only logs that a check ran and offers no update.
 */
package io.avm.update;

import android.app.Activity;
import android.util.Log;

public final class UpdateChecker {
    private UpdateChecker() {
    }

    public static void checkForUpdates(Activity activity) {
        Log.i("UpdateChecker", "Update check ran for " + activity.getPackageName() + ": no update offered");
    }
}
