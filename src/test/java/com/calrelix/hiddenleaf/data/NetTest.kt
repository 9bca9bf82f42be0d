/*
 * Serves a fixed zip and a short text from an in-process HTTP server and checks Net against it.
 * The server listens on a loopback port the system picks. A download must arrive byte for byte,
 * with progress that never goes down and ends at the full size. The zip check must tell that
 * download apart from a text file with a .zip name. A missing path must fail with an IOException
 * that mentions 404.
 */
package com.calrelix.hiddenleaf.data

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetSocketAddress
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class NetTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * 300,000 seeded random bytes barely compress, so the body is large enough for the test to
     * expect more than two progress calls. The seed keeps every run the same.
     */
    private val zip = TestImages.zip(mapOf("1-2.dds" to Random(1).nextBytes(300_000)))
    /**
     * Port 0 lets the system choose a free port, which is read back into base. The server starts
     * while the class is built, so each test instance gets its own server and stop shuts it down.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = when (ex.requestURI.path) { "/pack.zip" -> zip; "/notes" -> "hello".toByteArray(); else -> null }
            // A length of -1 tells HttpServer that the 404 has no body. A known size sends a
            // fixed-length response.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    @Test
    fun downloadsWithProgressAndTellsAZipFromOtherFiles() = runBlocking {
        val out = tmp.newFile("got.zip")
        val seen = ArrayList<Pair<Long, Long>>()
        Net.download("$base/pack.zip", out) { done, total -> seen += done to total }
        assertArrayEquals(zip, out.readBytes())
        assertEquals(zip.size.toLong() to zip.size.toLong(), seen.last())
        // More than two progress calls, and no done count smaller than the one before it.
        assertTrue(seen.size > 2 && seen.zipWithNext().all { (a, b) -> a.first <= b.first })
        assertTrue(Net.looksLikeZip(out))
        assertEquals("hello", Net.getText("$base/notes"))

        // The test expects the zip check to refuse this text file despite its .zip name.
        val text = tmp.newFile("notes.zip").apply { writeText("hello") }
        assertFalse(Net.looksLikeZip(text))
        try { Net.getText("$base/missing"); fail() } catch (e: IOException) {
            assertTrue(e.message!!.contains("404"))
        }
    }
}
