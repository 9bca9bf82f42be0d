package com.calrelix.hiddenleaf.ui.screens

import androidx.annotation.StringRes
import com.calrelix.hiddenleaf.touch.Ctl
import com.calrelix.hiddenleaf.touch.Macro

// One guide entry: the control (or macro) it describes, with its title and text given as
// string-resource IDs.
data class GuideItem(
    val ctl: Ctl?,
    @StringRes val title: Int,
    @StringRes val text: Int,
    val macro: Macro? = null
)
