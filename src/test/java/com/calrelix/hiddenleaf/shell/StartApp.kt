package com.calrelix.hiddenleaf.shell

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrelix.hiddenleaf.MainActivity
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.stub.GameServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README: `mvn -B test -Dstart [-Dpage=<route>]`): starts MainActivity as the
 * launcher does, with the stand-in game server running and set as the app's server (the stand-in
 * engine comes in through robolectric.properties), hands on -Dpage as the "page" extra, then
 * draws the window into target/start/<page>.png and prints the texts on the screen.
 * Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Online.stunServers = emptyList() // no STUN server outside this machine
        val server = GameServer().start()
        app.getSharedPreferences("online", Context.MODE_PRIVATE).edit().putString("server", server.url).commit()
        val page = System.getProperty("page").orEmpty()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
        if (page.isNotEmpty()) intent.putExtra(MainActivity.EXTRA_PAGE, page)

        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Two seconds pass on the screen's clock and on the wall clock, so that the loads
            // started at launch (install state, server status, profile) land.
            repeat(4) {
                rule.mainClock.advanceTimeBy(500)
                Thread.sleep(500)
                shadowOf(Looper.getMainLooper()).idle()
                rule.waitForIdle()
            }
            val png = File("target/start/${page.ifEmpty { "home" }}.png").apply { parentFile?.mkdirs() }
            scenario.onActivity { a ->
                val view = a.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen drawn to ${png.absolutePath}")
            // One block per window: the activity's, then any dialog over it.
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEachIndexed { i, root ->
                println(if (i == 0) "Texts on the screen:" else "Texts in the window over it:")
                texts(root).forEach { println("  $it") }
            }
        }
        server.close()
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            ).filter { it.isNotBlank() } + n.children.flatMap(::texts)
}
