package com.calrelix.hiddenleaf.touch

/** When the pad may appear. */
enum class TouchMode {
    /**
     * These are saved by name, so a renamed constant reads back as AUTO.
     */
    OFF,
    AUTO,
    ALWAYS
}
