package com.calrelix.hiddenleaf.touch

/** Macro = séquence de masques, avec placement optionnel. */
data class Macro(val id: String, val name: String, val steps: List<MacroStep>, val repeat: Boolean = false, val place: Placement? = null)
