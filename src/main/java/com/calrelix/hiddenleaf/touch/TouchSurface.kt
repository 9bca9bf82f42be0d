package com.calrelix.hiddenleaf.touch

/** What the game screen sets on its touch pad. */
interface TouchSurface {
    var listener: TouchListener?
    var config: TouchConfig
    var editing: Boolean
    var hiddenForPad: Boolean
    var suppressed: Boolean
    var previewScene: PadScene?
}
