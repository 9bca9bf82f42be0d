package com.calrelix.hiddenleaf.data

/** Mali GPU models matched as a whole "G<number>" token. */
private val MALISX2_GPUS = Regex("\\bG(?:52|57|68|77|78|615|715)(?!\\d)", RegexOption.IGNORE_CASE)

/**
 * Case-insensitive substring test, so "adreno" anywhere in the name counts.
 */
fun isAdreno(gpu: String): Boolean = gpu.contains("Adreno", true)

/** Mali G-series or Immortalis GPU. */
fun isPanvkGpu(gpu: String): Boolean =
    gpu.contains("Mali-G", true) || gpu.contains("Mali G", true) || gpu.contains("Immortalis", true)

/** Mali/Immortalis GPU whose model is one of [MALISX2_GPUS]. */
fun isMaliSx2Gpu(gpu: String): Boolean =
    (gpu.contains("Mali", true) || gpu.contains("Immortalis", true)) && MALISX2_GPUS.containsMatchIn(gpu)
