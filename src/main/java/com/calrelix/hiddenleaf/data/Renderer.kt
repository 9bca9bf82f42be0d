package com.calrelix.hiddenleaf.data

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import java.io.File

/**
 * Turns the player's renderer choice (`dr_renderer` in un5_settings.txt) into what the engine
 * reads at start:
 * - `gpu_api` in un5_settings.txt, the API the choice comes to: 0 Vulkan, 1 OpenGL ES
 *   (`dr_renderer` stays there as well; the in-game menu switches it between 1 and 2);
 * - hl_env.txt, `KEY=VALUE` lines the engine takes as its environment: `HL_DRIVER=<path>` names
 *   the selected custom driver's library (see GpuDrivers); without one the file is removed.
 *
 * The engine leaves a flag file when a renderer failed to start (vulkan_failed.txt,
 * gl_failed.txt); on Automatic a failed Vulkan falls back to OpenGL ES until the flag is cleared.
 */
object Renderer {
    const val RENDERER_AUTO = 0
    const val RENDERER_VULKAN = 1
    const val RENDERER_GL = 2
    /** Vulkan through the selected custom driver. */
    const val RENDERER_CUSTOM = 3

    private fun flag(paths: GamePaths, renderer: Int) =
        File(paths.root, if (renderer == RENDERER_GL) "gl_failed.txt" else "vulkan_failed.txt")

    /** Forgets that [renderer] failed, so it is tried again. */
    fun clearFlag(paths: GamePaths, renderer: Int) {
        flag(paths, renderer).delete()
    }

    /** Writes the engine's files for the stored choice and the selected driver. */
    fun apply(settings: EngineSettings, paths: GamePaths) {
        val driver = runCatching { File(paths.drivers, "selected").readText().trim() }.getOrNull()
            ?.let { GpuDrivers.read(File(paths.drivers, it)) }
        var choice = settings.get("dr_renderer", RENDERER_AUTO)
        // The custom renderer without a driver falls back to Automatic.
        if (choice == RENDERER_CUSTOM && driver == null) {
            choice = RENDERER_AUTO
            settings["dr_renderer"] = choice
        }
        val gl = choice == RENDERER_GL || choice == RENDERER_AUTO &&
            flag(paths, RENDERER_VULKAN).exists() && !flag(paths, RENDERER_GL).exists()
        settings["gpu_api"] = if (gl) 1 else 0
        val env = File(paths.root, "hl_env.txt")
        if (driver == null) env.delete()
        else env.writeText("HL_DRIVER=${File(driver.dir, driver.library).absolutePath}\n")
    }

    /**
     * The GPU's name as OpenGL ES reports it (e.g. "Adreno (TM) 740"), also written to
     * gpu_name.txt for the log; when it cannot be asked, the name written last, or "".
     */
    fun gpuName(paths: GamePaths): String {
        val file = File(paths.root, "gpu_name.txt")
        val name = runCatching { glRenderer() }.getOrNull().orEmpty().trim()
        if (name.isEmpty()) return runCatching { file.readText().trim() }.getOrDefault("")
        file.writeText(name)
        return name
    }

    /** GL_RENDERER from a throwaway 1×1 pbuffer context. */
    private fun glRenderer(): String? {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 1))
        try {
            val configs = arrayOfNulls<EGLConfig>(1)
            EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE), 0, configs, 0, 1, IntArray(1), 0)
            val config = checkNotNull(configs[0])
            val context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            val surface = EGL14.eglCreatePbufferSurface(display, config,
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            try {
                check(EGL14.eglMakeCurrent(display, surface, surface, context))
                return GLES20.glGetString(GLES20.GL_RENDERER)
            } finally {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, surface)
                EGL14.eglDestroyContext(display, context)
            }
        } finally {
            EGL14.eglTerminate(display)
        }
    }
}
