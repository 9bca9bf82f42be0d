package com.calrelix.hiddenleaf.data

/**
 * The disc versions this build recognises by checksum. The base release's boot file and whole
 * image are checked in GameDataInstaller; the lists here hold only what has been verified, and
 * are empty until then: an image or mod not listed takes the unknown path (a mod is then imported
 * as "Mod <boot file>" and judged by its files).
 */
object KnownVersions {

    /** A recognised mod disc. */
    data class KnownMod(
        val id: String,
        val name: String,
        /** SHA-256 of the mod's boot executable, by which [modByElf] finds it. */
        val elfSha256: String,
        /** SHA-256 of its known whole images; empty when any image with this executable is fine. */
        val isoSha256: List<String> = emptyList(),
        val changesCode: Boolean = true,
        /** True when the mod runs without an engine pack of its own. */
        val pack: Boolean = false,
        /** True when it runs on the base game's code. */
        val baseCode: Boolean = false,
        /** Its memory card save folder, seeded from the base save (see ModSaves); "" for none. */
        val cardFolder: String = "",
        val language: String = "",
    )

    val MODS: List<KnownMod> = emptyList()

    /** Files of the base image that must hash to the given SHA-256: name to checksum. */
    val BASE_OVERLAYS: Map<String, String> = emptyMap()

    /** The known mod whose boot executable hashes to [sha256], or null. */
    fun modByElf(sha256: String): KnownMod? = MODS.firstOrNull { it.elfSha256.equals(sha256, ignoreCase = true) }
}
