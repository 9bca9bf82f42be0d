package com.calrelix.hiddenleaf

/** Ce rulează acum pe fundal: titlu + detaliu. */
data class Busy(val title: String, val detail: String = "")
