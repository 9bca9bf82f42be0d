package com.calrelix.hiddenleaf.shell

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calrelix.hiddenleaf.BuildConfig
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.stub.GameServer
import org.junit.rules.ExternalResource

/** The node with this text, once the view model's last change has reached the screen. */
fun ComposeTestRule.shown(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitUntil(10_000) { waitForIdle(); onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithText(text, substring)
}

/**
 * What a device in use holds before MainActivity starts, set up ahead of the activity rule: the
 * game data installed, this version's changelog seen, and the stand-in game
 * server running and set as the app's server (STUN asks no server outside this machine).
 */
class HostSetup : ExternalResource() {
    lateinit var server: GameServer
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        freshViewModelFactory()
        GamePaths(app).apply { ensure() }.installedMarker.writeText("files=1\nbytes=1\n")
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
            .putString("seen_changelog_version", BuildConfig.VERSION_NAME).commit()
        Online.stunServers = emptyList() // no STUN server outside this machine
        server = GameServer().start()
        app.getSharedPreferences("online", Context.MODE_PRIVATE).edit().putString("server", server.url).commit()
    }

    override fun after() {
        server.close()
        freshViewModelFactory()
    }

    /**
     * Robolectric keeps static state from test to test, and the view model factory keeps the
     * first Application it was given: dropping it lets this test's activity hand its own.
     */
    private fun freshViewModelFactory() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
}
