/*
 * Runs the given start callback at once on the caller's thread.
 */
package com.calrelix.hiddenleaf.data

fun launchMatchStart(start: () -> Unit) {
        start()
    }
