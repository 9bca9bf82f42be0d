/*
 * Checks that PlayShortcutActivity only routes and finishes. Without the installed marker it
 * starts MainActivity; with it, it clears the online session and starts GameActivity with
 * fresh_start. Each open() builds the activity, checks that it is finishing, and returns the next
 * intent Robolectric recorded.
 */
package com.calrelix.hiddenleaf

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.engine.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayShortcutActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val paths = GamePaths(app).also { it.ensure() }

    private fun open() = Robolectric.buildActivity(PlayShortcutActivity::class.java).setup().get().let {
        assertTrue(it.isFinishing)
        shadowOf(app).nextStartedActivity
    }

    @Test
    fun theShortcutOpensTheGameWithDataInstalledAndTheLauncherWithout() {
        assertEquals(MainActivity::class.java.name, open().component!!.className)
        paths.installedMarker.writeText("files=1\n")
        val session = File(paths.root, "online/session.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        val game = open()
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertTrue(game.getBooleanExtra("fresh_start", false))
        // The session file is deleted before the game starts, just as playOffline does in the view
        // model.
        assertFalse(session.exists())
    }
}
