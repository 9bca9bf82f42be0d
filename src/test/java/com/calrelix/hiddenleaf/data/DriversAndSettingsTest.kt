/*
 * Exercises GpuDrivers and EngineSettings with Renderer against the app's storage. Driver zips are
 * built with a chosen ELF machine number to test importing and the architecture check. The
 * settings test follows the settings file through writes, reloads and Renderer.apply, which maps
 * dr_renderer to gpu_api. Along the way it checks the failed-Vulkan flag, the fallback from custom
 * to Automatic, and hl_env.txt naming the selected driver's library.
 */
package com.calrelix.hiddenleaf.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriversAndSettingsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val paths = GamePaths(app).also { it.ensure() }
    private val drivers = GpuDrivers(app, app.contentResolver)

    /** e_machine of each ABI name GpuDrivers reports. */
    private val machines = mapOf("arm64-v8a" to 183, "armeabi-v7a" to 40, "x86_64" to 62, "x86" to 3)

    /**
     * notes.txt is an extra entry. The import keeps only the library and meta.json, as the
     * directory listing below shows.
     */
    private fun driverZip(name: String, machine: Int) = TestImages.zip(tmp.newFile("$name.zip"), mapOf(
        "$name/libvulkan_$name.so" to TestImages.elf(machine),
        "$name/meta.json" to """{"name":"$name","driverVersion":"v1","libraryName":"libvulkan_$name.so"}""".toByteArray(),
        "$name/notes.txt" to ByteArray(3)))

    @Test
    fun driverZipIsImportedAndOneForAnotherArchitectureIsRefused() {
        val device = drivers.deviceArch()!!
        val fits = drivers.importFile(driverZip("Turnip", machines.getValue(device)))!!
        // The id is the lowercased name plus the version, "turnip-v1".
        assertEquals(listOf("turnip-v1"), drivers.list().map { it.id })
        assertEquals(listOf("libvulkan_Turnip.so", "meta.json"), fits.dir.list()!!.sorted())
        assertTrue(drivers.driverFits(fits))

        val other = drivers.importFile(driverZip("Other", machines.entries.first { it.key != device }.value))!!
        assertFalse(drivers.driverFits(other))
        // A zip with no driver library gives null and adds nothing, so the count stays at two.
        assertNull(drivers.importFile(TestImages.zip(tmp.newFile("none.zip"), mapOf("readme.txt" to ByteArray(1)))))
        assertEquals(2, drivers.list().size)
    }

    @Test
    fun settingsAndRendererWriteWhatTheEngineReads() {
        val settings = EngineSettings(paths.settings)
        settings["scale4"] = 8
        // wholeScale(8) gives 2, as the file contents below show.
        settings.set("scale", EngineSettings.wholeScale(8))
        // The file is key=value lines in the order the keys were first set.
        assertEquals("scale4=8\nscale=2\n", paths.settings.readText())
        // A change made by another process is seen after load; lines that are no numbers are dropped.
        paths.settings.appendText("fps_mode=30\nbroken=x\n")
        settings.load()
        assertEquals(mapOf("scale4" to 8, "scale" to 2, "fps_mode" to 30), settings.snapshot())
        // A key that is absent returns the given default.
        assertEquals(-1, settings.get("dr_gpu_tier", -1))

        settings["dr_renderer"] = Renderer.RENDERER_GL
        // For OpenGL ES, apply writes gpu_api 1 to disk, where a fresh instance reads it.
        Renderer.apply(settings, paths)
        assertEquals(1, EngineSettings(paths.settings).get("gpu_api", -1))
        // Automatic takes OpenGL ES while Vulkan is flagged as failed, and Vulkan once the flag is cleared.
        settings["dr_renderer"] = Renderer.RENDERER_AUTO
        // This flag file marks Vulkan as failed; apply reads it when the renderer is Automatic.
        File(paths.root, "vulkan_failed.txt").writeText("")
        Renderer.apply(settings, paths)
        assertEquals(1, settings.get("gpu_api", -1))
        Renderer.clearFlag(paths, Renderer.RENDERER_VULKAN)
        Renderer.apply(settings, paths)
        assertEquals(0, settings.get("gpu_api", -1))

        // The custom renderer without a driver falls back to Automatic; with one, its library is named.
        settings["dr_renderer"] = Renderer.RENDERER_CUSTOM
        // With no selected driver, apply resets dr_renderer to Automatic and writes no hl_env.txt.
        Renderer.apply(settings, paths)
        assertEquals(Renderer.RENDERER_AUTO, settings.get("dr_renderer", -1))
        assertFalse(File(paths.root, "hl_env.txt").exists())
        // Imported with machine number 183 and selected directly; select is not expected to check
        // the fit here.
        val d = drivers.importFile(driverZip("Turnip", 183))!!
        drivers.select(d.id)
        settings["dr_renderer"] = Renderer.RENDERER_CUSTOM
        Renderer.apply(settings, paths)
        assertEquals(Renderer.RENDERER_CUSTOM, settings.get("dr_renderer", -1))
        // hl_env.txt holds one HL_DRIVER line with the library's absolute path, and gpu_api is 0
        // as for Vulkan.
        assertEquals("HL_DRIVER=${File(d.dir, "libvulkan_Turnip.so").absolutePath}\n", File(paths.root, "hl_env.txt").readText())
        assertEquals(0, EngineSettings(paths.settings).get("gpu_api", -1))
        // With no GL to ask (as here), the GPU name is the one written last.
        File(paths.root, "gpu_name.txt").writeText("Mali-G78 MC14\n")
        assertEquals("Mali-G78 MC14", Renderer.gpuName(paths))
    }
}
