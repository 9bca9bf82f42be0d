package com.calrelix.hiddenleaf.data

import java.io.File

/**
 * A mod in the mod library (modlib/<id>), as Mods.listMods reads it.
 *
 * @param files the number of disc files the mod replaces or adds.
 * @param pack whether the engine can run it: its own engine pack is installed, or it needs none.
 * @param boot the boot file its image names.
 */
data class FileMod(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val files: Int,
    val bytes: Long,
    val dir: File,
    val changesCode: Boolean,
    val knownMod: Boolean,
    val pack: Boolean,
    val boot: String,
    val baseCode: Boolean,
    val saveMissing: Boolean,
    val language: String,
)
