package com.calrelix.hiddenleaf

import com.calrelix.hiddenleaf.data.ActivityLog
import com.calrelix.hiddenleaf.data.Renderer

/** Store the renderer choice, apply it (ignoring failures), and publish the updated settings. */
internal fun AppViewModel.applyRenderer(mode: Int) {
    ActivityLog.info("settings", "renderer: $mode (0 automatic, 1 Vulkan, 2 OpenGL ES), GPU ${_gpuName.value}")
    settings.set("dr_renderer", mode)
    // A failed apply is swallowed; the stored choice stays and settings still publish.
    runCatching { Renderer.apply(settings, paths) }
    _settings.value = settings.snapshot()
}
