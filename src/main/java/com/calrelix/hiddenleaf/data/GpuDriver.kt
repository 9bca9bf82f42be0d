package com.calrelix.hiddenleaf.data

import java.io.File

/** A GPU driver entry stored in the library. */
data class GpuDriver(
    val id: String,
    val name: String,
    val version: String,
    val library: String,
    val dir: File,
)
