/*
 * Wraps an AppViewModel so its cancelUpdate can be passed around as a zero-argument function
 * value.
 */
package com.calrelix.hiddenleaf.ui.screens

import com.calrelix.hiddenleaf.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0, the name and the signature string describe the bound target to reflection and reference
 * equality checks.
 */
internal class CancelUpdateReference(
    receiver: AppViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "cancelUpdate",
    "cancelUpdate()V",
    0,
), () -> Any? {
    /**
     * The inherited receiver field is typed as Any, so it is cast back before calling.
     */
    override fun invoke() = (receiver as AppViewModel).cancelUpdate()
}
