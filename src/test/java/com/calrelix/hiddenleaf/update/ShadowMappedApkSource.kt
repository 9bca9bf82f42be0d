package com.calrelix.hiddenleaf.update

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * The framework's APK signature check (v2/v3) digests the file through a memory map wrapped in a
 * java.nio.DirectByteBuffer, which the JVM does not let the sandbox build; this reads the same
 * bytes of the same descriptor into a heap buffer instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMappedApkSource {
    @RealObject
    private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buf = ByteBuffer.allocate(size)
        // Not closed: the descriptor belongs to the verifier.
        val ch = FileInputStream(fd).channel
        while (buf.hasRemaining() && ch.read(buf, start + buf.position()) >= 0) Unit
        buf.flip()
        Class.forName("android.util.apk.DataDigester", false, md.javaClass.classLoader)
            .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(md, buf)
    }
}
