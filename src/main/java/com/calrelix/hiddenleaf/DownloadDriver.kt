package com.calrelix.hiddenleaf

import com.calrelix.hiddenleaf.data.ActivityLog
import com.calrelix.hiddenleaf.data.DriverAsset
import com.calrelix.hiddenleaf.data.Net
import com.calrelix.hiddenleaf.data.formatBytes

import java.io.File
import java.io.IOException

/**
 * Download a driver archive and import it into the manager. The temporary
 * download is removed afterwards, whether the import worked or not.
 */
suspend fun AppViewModel.downloadDriver(asset: DriverAsset) {
    ActivityLog.info("driver", "download: ${asset.url}")
    paths.temp.mkdirs()
    // The timestamp gives each download its own temp file name.
    val tmp = File(paths.temp, "driver-${System.currentTimeMillis()}.zip")
    try {
        // A total of zero or less means unknown size, so only bytes done are shown.
        Net.download(asset.url, tmp) { done, total ->
            setDetail(
                str(R.string.progress_downloading, formatBytes(done)) +
                    if (total > 0) " / ${formatBytes(total)}" else "",
            )
        }
        // Non-zip content is rejected here with its own message, before import is tried.
        if (!Net.looksLikeZip(tmp)) throw IOException(str(R.string.err_download_not_zip))

        // Import; a null result means the archive isn't a usable driver.
        val imported = drivers.importFile(tmp) ?: throw IOException(str(R.string.driver_bad_zip))
        // Selection is stored first so the refreshed list and current driver agree.
        drivers.select(imported.id)
        _drivers.value = drivers.list()
        _driver.value = imported.id
        ActivityLog.info("driver", "downloaded and imported: ${imported.name}")
        say(str(R.string.driver_imported, imported.name))
    } finally {
        tmp.delete()
    }
}
