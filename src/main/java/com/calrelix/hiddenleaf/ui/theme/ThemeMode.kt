package com.calrelix.hiddenleaf.ui.theme

enum class ThemeMode { SYSTEM, DARK, LIGHT }
