package com.calrelix.hiddenleaf.data

import java.io.File

/** A texture pack folder: [textures] counts its replacement textures, [bytes] all its files. */
data class TexturePack(
    val name: String,
    val enabled: Boolean,
    val textures: Int,
    val bytes: Long,
    val dir: File,
)
