package com.calrelix.hiddenleaf.engine

import dalvik.system.PathClassLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * The host's part under Robolectric: on a device the app's class loader is a BaseDexClassLoader
 * whose library path holds the APK's native libraries, and EngineBridge.has() asks it. Here the
 * app gets such a loader over java.library.path (target/engine, the stand-in engine), with the
 * sandbox loader as its parent so app classes still load as before. Given in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
class ShadowEngineHost : ShadowContextImpl() {
    @Implementation
    override fun getClassLoader(): ClassLoader {
        val parent = super.getClassLoader()
        return loaders.getOrPut(parent) { PathClassLoader("", System.getProperty("java.library.path"), parent) }
    }

    companion object {
        private val loaders = HashMap<ClassLoader, ClassLoader>()
    }
}
