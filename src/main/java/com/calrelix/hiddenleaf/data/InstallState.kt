package com.calrelix.hiddenleaf.data

/** Where the game data stands: absent, being installed, installed, or refused. */
sealed interface InstallState {
    data object NotInstalled : InstallState

    /** [progress] runs from 0 to 1; [step] names the stage and [detail] what it is doing. */
    data class Working(val step: String, val progress: Float, val detail: String) : InstallState

    /** [modified] tells an install from a modified image; the installer accepts none, so it is false. */
    data class Installed(val files: Int, val bytes: Long, val modified: Boolean = false) : InstallState

    /** [reason] is meant for the player and shown as it is. */
    data class Failed(val reason: String) : InstallState
}
