package com.calrelix.hiddenleaf

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.calrelix.hiddenleaf.engine.GameActivity

/**
 * Relaunches GameActivity once the :game process is no longer reported as
 * running. Polls every 100 ms and relaunches anyway after a bounded number
 * of checks.
 */
class OnlineRestartActivity : Activity() {
    private var tries = 0
    private val handler = Handler(Looper.getMainLooper())
    private val wait = object : Runnable {
        override fun run() {
            // A failed process lookup counts as not running, so the relaunch happens at once.
            val inGameProcess = runCatching {
                val manager = getSystemService(ActivityManager::class.java)
                manager?.runningAppProcesses?.any { it.processName == "$packageName:game" } == true
            }.getOrDefault(false)
            // Keep waiting while the :game process is alive, up to the retry limit.
            if (inGameProcess && ++tries < 40) {
                handler.postDelayed(this, 100)
                return
            }
            startActivity(Intent(this@OnlineRestartActivity, GameActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
            // Zero animations so the relaunch shows no transition.
            overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler.post(wait)
    }
}
