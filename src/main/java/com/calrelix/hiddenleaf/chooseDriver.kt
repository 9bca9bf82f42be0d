package com.calrelix.hiddenleaf

import com.calrelix.hiddenleaf.data.ActivityLog

// Select a GPU driver by id, or the system's driver when the id is null.

internal fun AppViewModel.chooseDriver(id: String?) {
    ActivityLog.info("driver", "chosen: ${id ?: "the system's"}")
    drivers.select(id)
    // Publish what drivers reports as selected rather than echoing the requested id.
    _driver.value = drivers.selected()?.id
}
