package com.calrelix.hiddenleaf

/** Report an install-from-an-ISO failure with its reason. */
internal fun AppViewModel.failInstallFromIso(why: String) = failed(R.string.fail_iso_title, why)
