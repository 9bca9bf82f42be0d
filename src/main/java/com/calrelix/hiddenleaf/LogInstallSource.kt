package com.calrelix.hiddenleaf

import android.net.Uri

import com.calrelix.hiddenleaf.data.ActivityLog

/** Record the install source and free space at the start of an install. */
fun AppViewModel.logInstallSource(uri: Uri) {
    ActivityLog.info("iso", "install from ${ActivityLog.describe(resolver, uri)}")
    // Integer division truncates: 1,572,864 usable bytes logs as 1 MB.
    ActivityLog.info("iso", "free space: ${paths.root.usableSpace / (1024 * 1024)} MB in ${paths.root}")
}
