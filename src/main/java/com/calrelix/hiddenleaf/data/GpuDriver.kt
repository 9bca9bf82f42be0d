package com.calrelix.hiddenleaf.data

import java.io.File

/** A GPU driver entry stored in the library. */
data class GpuDriver(
    val id: String,
    val name: String,
    val version: String,
    val library: String,
    /** The ABI its library is built for (e.g. "arm64-v8a"), or null when it is no ELF file. */
    val arch: String?,
    val dir: File,
)
