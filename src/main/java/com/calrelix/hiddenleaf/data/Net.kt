package com.calrelix.hiddenleaf.data

import com.calrelix.hiddenleaf.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext

/**
 * Plain HTTP(S) GETs through HttpURLConnection, so the JVM's proxy and trust settings apply.
 * Redirects are followed; any answer other than 2xx is an IOException.
 */
object Net {

    private const val AGENT = "HiddenLeaf/" + BuildConfig.VERSION_NAME

    /** The body of [url] as UTF-8 text. */
    suspend fun getText(url: String): String = withContext(Dispatchers.IO) {
        val c = open(url)
        try {
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Saves [url] to [to], reporting bytes done and the total ([total] is -1 when the server gives
     * no length). A failed or cancelled download may leave part of [to] behind.
     */
    suspend fun download(url: String, to: File, progress: (done: Long, total: Long) -> Unit) = withContext(Dispatchers.IO) {
        val c = open(url)
        try {
            val total = c.contentLengthLong
            var done = 0L
            to.parentFile?.mkdirs()
            c.inputStream.use { ins ->
                to.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    progress(0, total)
                    while (true) {
                        coroutineContext.ensureActive()
                        val n = ins.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        progress(done, total)
                    }
                }
            }
        } finally {
            c.disconnect()
        }
    }

    /** Whether [file] starts like a zip archive ("PK\u0003\u0004", or "PK\u0005\u0006" when empty). */
    fun looksLikeZip(file: File): Boolean {
        val head = ByteArray(4)
        val n = runCatching { file.inputStream().use { it.read(head) } }.getOrDefault(-1)
        return n == 4 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte() &&
            ((head[2].toInt() == 3 && head[3].toInt() == 4) || (head[2].toInt() == 5 && head[3].toInt() == 6))
    }

    private fun open(url: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", AGENT)
        val code = c.responseCode
        if (code !in 200..299) {
            c.disconnect()
            throw IOException("HTTP $code from $url")
        }
        return c
    }
}
