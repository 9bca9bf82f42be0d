/*
 * Writes a sample game log and checks the two readers of it. PerfReport takes the GPU, renderer
 * and resolution lines and summarizes the speed lines. LastRun picks the most serious problem line
 * and reports a given log only once. It reports again after the log has changed.
 */
package com.calrelix.hiddenleaf.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RunLogTest {
    private val paths = GamePaths(ApplicationProvider.getApplicationContext<Application>())
    /**
     * The log file both readers look for under GamePaths.root.
     */
    private val log = File(paths.root, "un5_log.txt")

    @Test
    fun lastRunAndPerfReportReadTheGamesLog() {
        // No log yet, so no report.
        assertNull(PerfReport.read(paths))
        log.writeText("""
            un5: GPU: Adreno (TM) 740, driver 512.0
            un5: GPU renderer: Vulkan
            un5: internal resolution 1024x896
            un5: speed 100% (59.9 game blanks/s, 60.0 pictures/s over 5.0 s, fight)
            un5: speed 90% (54.0 game blanks/s, 54.0 pictures/s over 5.0 s, fight)
            un5: speed 70% (42.0 game blanks/s, 42.0 pictures/s over 40.0 s, fight)
            un5: speed 97% (58.0 game blanks/s, 58.0 pictures/s over 5.0 s)
            un5: speed 10% (6.0 game blanks/s, 6.0 pictures/s over 5.0 s, menu was open)
            un5: cannot map 0x20000000 (no room below 4 GB)
        """.trimIndent() + "\n")
        val perf = PerfReport.read(paths)!!
        assertEquals(listOf("Adreno (TM) 740", "Vulkan", "1024x896"), listOf(perf.gpu, perf.renderer, perf.resolution))
        // Two fight samples are counted, the 5-second lines at 100 and 90, giving an average of 95
        // and a minimum of 90. The 40-second fight line is left out. menuAvg is 97 from the one
        // line without fight, and the menu-open line is not counted. fightFps 57.0 is the mean of
        // 60.0 and 54.0 pictures per second.
        assertEquals(listOf(2, 95, 90, 97), listOf(perf.fightSamples, perf.fightAvg, perf.fightMin, perf.menuAvg))
        assertEquals(57.0, perf.fightFps, 0.001)
        assertEquals(3, perf.lines.size)

        assertEquals(LastRun.Report(LastRun.Problem.MEMORY, "cannot map 0x20000000 (no room below 4 GB)"), LastRun.check(paths))
        // The same log is reported once.
        assertNull(LastRun.check(paths))
        // A data problem outranks the rest, and the line above the disc-image hint is the one told.
        log.appendText("un5: SLES_556.05 is a damaged file\nun5: The game's data comes from your own disc image\n")
        // The modification time is pushed 2 seconds ahead so the changed log counts as new.
        // Appending alone could leave the same timestamp.
        log.setLastModified(log.lastModified() + 2000)
        assertEquals(LastRun.Report(LastRun.Problem.DATA, "SLES_556.05 is a damaged file"), LastRun.check(paths))
    }
}
