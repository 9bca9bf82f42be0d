package com.calrelix.hiddenleaf.data

import android.content.Context
import java.io.File

/** Centralized on-disk layout, rooted at the app's external files dir (or internal files dir as fallback). */
class GamePaths(context: Context) {
    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so internal storage is
     * used instead.
     */
    val root: File = (context.getExternalFilesDir(null) ?: context.filesDir).also { it.mkdirs() }
    val isoUri: File = File(root, "iso_uri.txt")
    val runtime: File = File(root, "runtime")
    val boot: File = File(runtime, "data")
    /** The installed game data: the same folder as [boot]. */
    val dataDir: File get() = boot
    val installedMarker: File = File(root, ".installed")
    val textures: File = File(root, "textures")
    val texturesOff: File = File(root, "textures_off")
    val saves: File = File(root, "saves")
    val settings: File = File(root, "un5_settings.txt")
    val modLibrary: File = File(root, "modlib")
    val activeMods: File = File(root, "un5_mods.txt")
    /** The GPU driver library, as GpuDrivers keeps it: one folder per driver and the selection. */
    val drivers: File = File(context.filesDir, "drivers")
    /**
     * Lives in the cache dir, which the system may clear.
     */
    val temp: File = File(context.cacheDir, "import")

    fun ensure() {
        // Creating boot also creates runtime; plain files such as settings are never created here.
        listOf(boot, textures, texturesOff, saves, modLibrary, temp).forEach { it.mkdirs() }
    }
}
