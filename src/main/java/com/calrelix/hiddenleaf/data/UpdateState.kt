package com.calrelix.hiddenleaf.data

/** Stav updateru aplikace. */
sealed interface UpdateState {
    object Idle : UpdateState
    object Checking : UpdateState
    /**
     * Every state past Idle and Checking carries the UpdateInfo it concerns.
     */
    data class Available(val info: UpdateInfo) : UpdateState
    data class Downloading(val info: UpdateInfo, val done: Long, val total: Long) : UpdateState
    /** Aktualizace čeká na oprávnění k instalaci. */
    data class NeedPermission(val info: UpdateInfo) : UpdateState
}
