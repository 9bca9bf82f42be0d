/*
 * Kinds for the unified Ctl catalogue; each Ctl names one.
 */
package com.calrelix.hiddenleaf.touch

enum class CtlKind { DPAD, STICK, BUTTON, SHOULDER, PILL, SYSTEM, MACRO }
