package com.calrelix.hiddenleaf.touch

/** Aspecto de los botones. */
enum class PadStyle { INK, GLASS }
