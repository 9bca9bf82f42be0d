package com.calrelix.hiddenleaf.touch

/** Familia de botones (PS, Xbox, Nintendo) */
enum class PadSkin { PLAYSTATION, XBOX, NINTENDO }
