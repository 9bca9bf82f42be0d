package com.calrelix.hiddenleaf

/** Tear down the Installer. */
fun AppViewModel.uninstallInstaller() {
    // This delegates entirely to installer; no view model state changes here.
    installer.uninstall()
}
