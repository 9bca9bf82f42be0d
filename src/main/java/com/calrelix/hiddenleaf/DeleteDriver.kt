package com.calrelix.hiddenleaf

import com.calrelix.hiddenleaf.data.ActivityLog
import com.calrelix.hiddenleaf.data.GpuDriver

/**
 * Remove a stored driver, then refresh the driver list and the current
 * selection.
 */
fun AppViewModel.deleteDriver(d: GpuDriver) {
    ActivityLog.info("driver", "removed: ${d.name}")
    drivers.delete(d)
    _drivers.value = drivers.list()
    // Selection is re-read after deletion; null when no driver remains selected.
    _driver.value = drivers.selected()?.id
}
