package org.lorvolin.port135820;

import android.app.Activity;
import android.util.Log;

import io.avm.update.UpdateChecker;

public final class Entry {
    /** Runs the update check, logging a warning instead of failing when it is unavailable. */
    public static void show(Activity activity) {
        // Only RuntimeException is caught here; an Error from the check still reaches the caller.
        try {
            UpdateChecker.checkForUpdates(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135820", "Update check unavailable", e);
        }
    }
}
