package com.calrelix.hiddenleaf.ui.components

/**
 * The constructor accepts any floats. Nothing orders top and bottom or bounds w.
 */
private class Post(val x: Float, val top: Float, val bottom: Float, val w: Float)
