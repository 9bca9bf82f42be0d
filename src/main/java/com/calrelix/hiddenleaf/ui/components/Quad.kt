package com.calrelix.hiddenleaf.ui.components

/** 사각형 1개 (중심 + 회전 + 크기 계수). */
private data class Quad(val x: Float, val y: Float, val rot: Float, val k: Float)
