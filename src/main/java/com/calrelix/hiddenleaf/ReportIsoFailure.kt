package com.calrelix.hiddenleaf

/** Report a failed ISO install with the given reason. */
fun AppViewModel.reportIsoFailure(why: String) = failed(R.string.fail_iso_title, why)
