package com.calrelix.hiddenleaf

/** Report an update failure with the exception's message, or its class name when it has none. */
internal fun AppViewModel.reportUpdateFailure(e: Exception): Unit = failed(
    R.string.fail_update_title, str(R.string.update_failed, e.message ?: e.javaClass.simpleName))
