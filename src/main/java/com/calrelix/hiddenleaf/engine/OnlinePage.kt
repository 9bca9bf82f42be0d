package com.calrelix.hiddenleaf.engine

/** Pages of the online menu. */
enum class OnlinePage { MAIN, CODE, LAN, RANKED, LOBBY }
