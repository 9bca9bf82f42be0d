/*
 * Packages an AppViewModel's startUpdate as a zero-argument function value bound to that view
 * model.
 */
package com.calrelix.hiddenleaf.ui.screens

import com.calrelix.hiddenleaf.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Only the name and signature strings set this reference apart from the cancel and dismiss ones.
 */
internal class StartUpdateReference(
    receiver: AppViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "startUpdate",
    "startUpdate()V",
    0,
), () -> Any? {
    /**
     * Each call reaches the same view model instance given at construction.
     */
    override fun invoke() = (receiver as AppViewModel).startUpdate()
}
