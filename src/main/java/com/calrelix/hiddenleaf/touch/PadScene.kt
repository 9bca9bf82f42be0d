package com.calrelix.hiddenleaf.touch

/** Escena de juego. */
enum class PadScene { FIGHT, CAMPAIGN, MENU }
