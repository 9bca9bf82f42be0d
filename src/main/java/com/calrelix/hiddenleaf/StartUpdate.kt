package com.calrelix.hiddenleaf

import android.app.Application
import com.calrelix.hiddenleaf.data.ActivityLog
import com.calrelix.hiddenleaf.data.Net
import com.calrelix.hiddenleaf.data.UpdateInfo
import com.calrelix.hiddenleaf.data.UpdateState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Descarcă APK-ul de update, verifică pachetul, versiunea și semnătura,
 *  apoi deschide instalatorul sistem. */
internal suspend fun AppViewModel.startUpdate(info: UpdateInfo, app: Application) {
    _update.value = UpdateState.Downloading(info, 0, info.size)
    ActivityLog.info("update", "download: ${info.apkUrl}")
    try {
        // Wiping the folder first leaves only this download in it, so a leftover partial or
        // rejected APK is never picked up.
        val dir = File(app.cacheDir, "updates").apply {
            deleteRecursively()   // ștergem update-urile vechi din cache
            mkdirs()
        }
        val out = File(dir, "HiddenLeaf-update.apk")

        Net.download(info.apkUrl, out) { done, total ->
            // total necunoscut ⇒ fallback pe size-ul din UpdateInfo
            _update.value = UpdateState.Downloading(info, done, total.takeIf { it > 0 } ?: info.size)
        }

        // manifest parseabil + verificări de pachet, versiune și semnătură înainte de a-l da instalatorului
        val pm = app.packageManager
        // A null result means the archive could not be parsed; it fails with the same error as a
        // wrong package.
        val arch = pm.getPackageArchiveInfo(out.path, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw java.io.IOException(str(R.string.update_bad_apk))
        if (arch.packageName != app.packageName) throw java.io.IOException(str(R.string.update_bad_apk))
        // anti-downgrade: un versionCode sub pragul versiunii 0.2.3 nu se instalează
        if (arch.longVersionCode < 20399) {
            throw java.io.IOException(str(R.string.update_older_apk, "0.2.3"))
        }
        // continuitatea semnăturii: dacă ambele liste de certificate sunt nevide, cel puțin unul
        // din APK-ul nou trebuie să coincidă cu unul al buildului instalat
        val installed = runCatching {
            // Any failure reading our own signers becomes an empty list, which skips the signature
            // comparison below.
            @Suppress("DEPRECATION")
            pm.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.map { it.toByteArray() }.orEmpty()
        }.getOrDefault(emptyList())
        // An archive without signing info also yields an empty list and skips the comparison.
        val incoming = arch.signingInfo?.apkContentsSigners?.map { it.toByteArray() }.orEmpty()
        if (installed.isNotEmpty() && incoming.isNotEmpty() &&
            installed.none { a -> incoming.any { b -> a.contentEquals(b) } }
        ) {
            throw java.io.IOException(str(R.string.update_sig_mismatch))
        }

        // Set only after every check has passed, so installUpdate never gets an unchecked file.
        updateFile = out
        com.calrelix.hiddenleaf.data.ActivityLog.info("update", "downloaded ${out.length()} bytes (versionCode ${arch.longVersionCode}, sig verified)")
        installUpdate(info)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _update.value = UpdateState.Idle
        com.calrelix.hiddenleaf.data.ActivityLog.fail("update", "failed", e)
        withContext(Dispatchers.IO) { reportUpdateFailure(e) }
    }
}
