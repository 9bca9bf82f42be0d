package com.calrelix.hiddenleaf.data

/** Driver families. [label] is the user-facing name and [gpuMaker] names
 *  the GPUs the family is meant for. */
enum class DriverFamily(val label: String, val gpuMaker: String) {
    TURNIP("Turnip", "Adreno"),
    PANVK("PanVK", "Mali"),
    RADV("RADV", "Xclipse");

    companion object {
        /** The family matching the GPU name [gpu], or null if none does. */
        fun forGpu(gpu: String): DriverFamily? = when {
            isAdreno(gpu) -> TURNIP
            // Immortalis GPU names also map to PanVK.
            gpu.contains("Mali", ignoreCase = true) || gpu.contains("Immortalis", ignoreCase = true) -> PANVK
            gpu.contains("Xclipse", ignoreCase = true) -> RADV
            else -> null
        }
    }
}
