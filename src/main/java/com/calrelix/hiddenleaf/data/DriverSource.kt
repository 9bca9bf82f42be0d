package com.calrelix.hiddenleaf.data

// Fontes de drivers, com filtro por GPU e filtro por nome de asset.
enum class DriverSource(
    val label: String,
    val repo: String,
    val family: DriverFamily,
    // Filtro por GPU: recebe o nome da GPU. Blank = sem info -> tudo (ver forGpu).
    val gpus: (String) -> Boolean = { true },
    // Marca o driver como experimental.
    val experimental: Boolean = false,
    // Filtro POR ASSET: recebe o nome do arquivo e diz se ele serve.
    val androidZip: (String) -> Boolean = { true },
) {
    // These entries keep the defaults, so every asset name is accepted and experimental stays
    // false. Only the GPU filter narrows them.
    ARMSX2_TURNIP("ARMSX2 · Turnip", "armport/armsx2-turnip", DriverFamily.TURNIP, ::isAdreno),
    MR_PURPLE("Sample Dev", "sampledev/turnip-builds", DriverFamily.TURNIP, ::isAdreno),
    STEVEN("DriverSmith", "DriverSmith/Adreno-Tools-Drivers", DriverFamily.TURNIP, ::isAdreno),
    KIMCHI("TurnipForge", "TurnipForge/AdrenoToolsDrivers", DriverFamily.TURNIP, ::isAdreno),
    CRUETER("elitebuilds (8 Elite)", "elitebuilds/GameHub-8Elite-Drivers", DriverFamily.TURNIP, ::isAdreno),
    // Recusa assets com "-Linux" ou "-Wayland" no nome.
    BANNER("MesaPorter's Turnip", "MesaPorter/MesaPorter-Turnip", DriverFamily.TURNIP, ::isAdreno,
        androidZip = {
            !it.contains("-Linux", ignoreCase = true) &&
                !it.contains("-Wayland", ignoreCase = true)
        }),

    // ---- PanVK (experimental) ----

    MALISX2("ARMSX2 · MaliSX2", "armport/malisx2", DriverFamily.PANVK,
        gpus = ::isMaliSx2Gpu, experimental = true),
    JIM_PANVK("GpuTinker · PanVK", "GpuTinker/mali-panvk", DriverFamily.PANVK,
        gpus = ::isPanvkGpu, experimental = true),
    ZENITH_PANVK("PanVK kbase", "opensample/panvk-kbase-android",
        DriverFamily.PANVK, gpus = ::isPanvkGpu, experimental = true,
        androidZip = { it.contains("adrenotools", ignoreCase = true) }),
    FRISTONE_PANVK("PanvkCrafter · PanVK", "PanvkCrafter/Panvk-Driver",
        DriverFamily.PANVK, gpus = ::isPanvkGpu, experimental = true),

    // ---- RADV (experimental) ----
    //
    // Só para GPUs Xclipse; assets com "glibc" ou "wayland" no nome são recusados.
    JIM_RADV("GpuTinker · RADV", "GpuTinker/radv-xclipse", DriverFamily.RADV,
        gpus = { it.contains("xclipse", ignoreCase = true) }, experimental = true,
        androidZip = { !it.contains("glibc", ignoreCase = true) && !it.contains("wayland", ignoreCase = true) }),
    PAULO_RADV("Mesa Builder · RADV", "mesabuilder/mesa", DriverFamily.RADV,
        gpus = { it.contains("xclipse", ignoreCase = true) }, experimental = true,
        androidZip = { !it.contains("glibc", ignoreCase = true) && !it.contains("wayland", ignoreCase = true) });

    // The repo is used as the owner/name path, so it needs no leading or trailing slash.
    val page get() = "https://github.com/$repo/releases"

    companion object {
        /**
         * A blank name (no GPU info) returns every entry, including the PanVK and Xclipse-only
         * RADV ones. Otherwise the list keeps declaration order and holds only entries whose gpus
         * accepts the name. The result can be empty. androidZip is not checked here.
         */
        fun forGpu(gpu: String): List<DriverSource> =
            if (gpu.isBlank()) entries.toList() else entries.filter { it.gpus(gpu) }

        /**
         * Declaration order is kept.
         */
        fun of(family: DriverFamily): List<DriverSource> = entries.filter { it.family == family }
    }
}
