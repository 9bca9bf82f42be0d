package com.calrelix.hiddenleaf.touch

/** Posición, escala, visibilidad y opacidad de un control. */
data class Placement(val x: Float, val y: Float, val scale: Float = 1f,
                     val visible: Boolean = true, val opacity: Int = 100)
