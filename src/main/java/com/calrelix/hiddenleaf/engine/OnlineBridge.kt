package com.calrelix.hiddenleaf.engine

/**
 * Ponte Kotlin ↔ núcleo nativo do modo Online.
 */
internal object OnlineBridge {
    @JvmStatic external fun nativeRelayOut(timeoutMs: Int): ByteArray?
    @JvmStatic external fun nativeRelayIn(data: ByteArray)
    @JvmStatic external fun nativeLeave()
    @JvmStatic external fun nativeStatus(): String

    /** Status do núcleo nativo; vazio se a biblioteca não estiver carregada. */
    fun status(): String = try { nativeStatus() } catch (_: UnsatisfiedLinkError) { "" }

    // Sai do modo online; ignorado se a biblioteca nativa não estiver carregada.
    fun leave() {
        try { nativeLeave() } catch (_: UnsatisfiedLinkError) {}
    }

    /** Converte "chave=valor;..." num mapa; partes sem chave são ignoradas. */
    fun parse(status: String): Map<String, String> = status.split(';').mapNotNull { part ->
        val i = part.indexOf('=')
        // Only the first '=' splits, so "a=1;b=x=y" gives b to "x=y". An empty key or no '=' drops
        // the part, and a repeated key keeps its last value.
        if (i > 0) part.substring(0, i) to part.substring(i + 1) else null
    }.toMap()
}
