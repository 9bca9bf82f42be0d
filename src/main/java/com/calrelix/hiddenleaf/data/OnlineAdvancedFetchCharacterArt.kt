package com.calrelix.hiddenleaf.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch character portrait art, crop it to a square, scale it to 160 px and save it as PNG.
 * Returns the saved [File] or null on failure.
 */
internal suspend fun OnlineAdvanced.fetchCharacterArt(charId: String, context: Context): File? =
    withContext(Dispatchers.IO) {
        // Lowercasing makes the lookup and the cache file name case-insensitive, so "Naruto" and
        // "naruto" share one file.
        val key = charId.lowercase()
        val url = OnlineAdvanced.CHARACTER_ART_URLS[key] ?: return@withContext null

        val cacheDir = File(GamePaths(context).root, "portraits")
        val file = File(cacheDir, "bank_$key.png")

        // Already cached — return immediately
        if (file.exists() && file.length() > 1024) return@withContext file

        try {
            val urlConn = URL(url).openConnection() as HttpURLConnection
            try {
                urlConn.connectTimeout = 5000
                urlConn.readTimeout = 7000
                urlConn.setRequestProperty("User-Agent", "HiddenLeaf-Android")

                if (urlConn.responseCode !in 200..299) return@withContext null

                val original = urlConn.inputStream.use { BitmapFactory.decodeStream(it) }
                    ?: return@withContext null

                // Horizontally centered square, starting a quarter of the way into the extra height
                val side = minOf(original.width, original.height)
                val x = (original.width - side) / 2
                // For a 400×600 portrait: side 400, x 0, y 50, so the crop keeps rows 50 to 449.
                val y = ((original.height - side) / 4).coerceAtLeast(0)
                val cropped = Bitmap.createBitmap(original, x, y, side, side)

                val target = 160
                val scaled = Bitmap.createScaledBitmap(cropped, target, target, true)

                cacheDir.mkdirs()
                // A write that fails partway leaves no file that a later call would take for the
                // cached portrait.
                val written = try {
                    FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.PNG, 90, it) }
                } catch (e: Throwable) { file.delete(); throw e }
                if (!written) file.delete()
                // A create call may return its input unchanged, so only distinct bitmaps are
                // recycled and none is recycled twice.
                if (scaled !== cropped) scaled.recycle()
                if (cropped !== original) cropped.recycle()
                original.recycle()
                file.takeIf { written }
            } finally {
                urlConn.disconnect()
            }
        } catch (_: Throwable) {
            // Any failure, including an undecodable body or a write error, yields null instead of
            // throwing to the caller.
            null
        }
    }
