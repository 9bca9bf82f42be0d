/*
 * Kinds that group ClassicCtl entries; no entry uses MACRO.
 */
package com.calrelix.hiddenleaf.touch

enum class ClassicKind { DPAD, STICK_L, STICK_R, BUTTON, PILL, SHOULDER, SYSTEM, MACRO }
