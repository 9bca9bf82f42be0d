/*
 * Binds an AppViewModel's dismissUpdate into a zero-argument function value that other code can
 * invoke later.
 */
package com.calrelix.hiddenleaf.ui.screens

import com.calrelix.hiddenleaf.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver passed here is the instance every later invoke call acts on.
 */
internal class DismissUpdateReference(
    receiver: AppViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "dismissUpdate",
    "dismissUpdate()V",
    0,
), () -> Any? {
    /**
     * The call result becomes the invoke result, matching the Any? return of the function type.
     */
    override fun invoke() = (receiver as AppViewModel).dismissUpdate()
}
