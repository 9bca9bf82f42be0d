package com.calrelix.hiddenleaf.engine

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngineHostTest {
    @Test
    fun engineBridgeFindsAndLoadsTheEngineLibrary() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(EngineBridge.isAvailable(app))
        System.loadLibrary(EngineBridge.libraryFor(app, File(app.filesDir, "none.txt")))
        assertEquals(1, TouchBridge.menuTap(0.5f, 0.1f))
    }
}
