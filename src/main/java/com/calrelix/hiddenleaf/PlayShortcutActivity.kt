package com.calrelix.hiddenleaf

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.engine.EngineBridge
import com.calrelix.hiddenleaf.engine.GameActivity
import java.io.File

/**
 * Play entry point. Starts the engine when the installed marker exists and the
 * engine is available, clearing leftover online session files first; otherwise
 * starts MainActivity.
 */
class PlayShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val paths = GamePaths(this)
        val ready = paths.installedMarker.exists() &&
            EngineBridge.isAvailable(this)
        if (ready) {
            // Deletion is best effort. Missing files or errors never block the launch.
            runCatching {
                val online = File(paths.root, "online")
                File(online, "session.txt").delete()
                File(online, "training.txt").delete()
                File(online, "training_ui.json").delete()
            }
        }
        // Both targets get fresh_start, and the fallback covers a missing marker or an unavailable
        // engine.
        val target = if (ready) GameActivity::class.java else MainActivity::class.java
        startActivity(Intent(this, target)
            .putExtra("fresh_start", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Finishing right away keeps this activity out of the back stack.
        finish()
    }
}
