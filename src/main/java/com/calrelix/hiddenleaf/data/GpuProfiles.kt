package com.calrelix.hiddenleaf.data

/**
 * Detecção de GPU + tabela de perfis por tier 0–4.
 *
 * Tiers:
 *   0 : mais fraco / antigo
 *   1 : entrada
 *   2 : intermediário
 *   3 : alto
 *   4 : topo de linha
 * -1 desconhecido (sem perfil)
 */
object GpuProfiles {

    /**
     * family is a regex matched anywhere in the normalized name. from = to = 0 accepts any number.
     */
    private data class Rule(val family: String, val from: Int, val to: Int, val tier: Int)

    // A ordem importa: a primeira regra que casar com família + faixa de
    // números vence, então os modelos específicos vêm primeiro e os genéricos
    // (catch-all) por último. Adreno e Xclipse usam o número de 3 dígitos do
    // nome; faixa 0..0 significa "qualquer número".
    // Mali usa regras por modelo + modificadores de contagem de núcleos
    // (MC10+ sobe o nível, MC1-2 desce).
    private val rules = listOf(
        Rule("adreno", 300, 499, 0),
        Rule("adreno", 500, 512, 0),
        Rule("adreno", 530, 530, 1),
        Rule("adreno", 540, 540, 2),
        Rule("adreno", 600, 612, 0),
        Rule("adreno", 613, 620, 1),
        Rule("adreno", 630, 630, 2),
        Rule("adreno", 640, 644, 2),
        Rule("adreno", 650, 669, 3),
        Rule("adreno", 680, 699, 3),
        Rule("adreno", 702, 712, 1),
        Rule("adreno", 720, 729, 2),
        Rule("adreno", 730, 739, 3),
        Rule("adreno", 740, 799, 4),
        Rule("adreno", 800, 899, 4),
        // ── Mali: regras por modelo, via mali() abaixo ──
        Rule("mali-t\\d", 0, 0, 0),    // série T antiga
        // Entradas específicas por modelo:
        mali("g31", 0),
        mali("g51", 0), mali("g52", 0), mali("g57", 0),
        mali("g71", 1), mali("g72", 1), mali("g68", 1),
        mali("g76", 2), mali("g77", 2), mali("g78", 2),
        mali("g610", 2), mali("g615", 2),
        mali("g710", 3), mali("g715", 3),
        mali("g720", 3), mali("g725", 3),
        mali("g925", 4),
        Rule("immortalis", 0, 0, 4),             // topo de linha
        Rule("xclipse", 500, 599, 1),
        Rule("xclipse", 900, 929, 3),
        Rule("xclipse", 930, 999, 4),
        // Genéricos — apanham modelos não mapeados:
        Rule("\\bg[em]?\\d{4}", 0, 0, 0),
        Rule("bxe", 0, 0, 0),
        Rule("bxm", 0, 0, 1),
        Rule("dxt", 0, 0, 2),
        Rule("maleoon", 0, 0, 2),
    )

    /** Regra Mali por modelo; não casa se vierem mais dígitos (g71 não casa g710). */
    private fun mali(model: String, tier: Int) = Rule("mali-$model(?!\\d)", 0, 0, tier)

    /** Obtém contagem de núcleos do nome Mali como "MC12"/"MP4".
     *  Retorna 0 na ausência. */
    private fun maliCores(name: String): Int {
        val m = Regex("MC(\\d+)|MP(\\d+)", RegexOption.IGNORE_CASE).find(name) ?: return 0
        // groupValues[0] is the whole match. Only the group that matched (MC or MP) is non-empty.
        return (m.groupValues.drop(1).firstOrNull { it.isNotEmpty() })?.toIntOrNull() ?: 0
    }

    /** Retorna a faixa de tiers (0..4) ou -1 para desconhecido. */
    fun tierOf(gpu: String): Int {
        // "Adreno (TM) 740" becomes "adreno 740".
        val g = gpu.lowercase().replace("(tm)", "").replace(Regex("\\s+"), " ").trim()
        // Takes the first three-digit run, or 0 if there is none. For "mali-g710 mc10" this is
        // 710, but the Mali rules ignore it because their range is 0..0.
        val num = Regex("(\\d{3})").find(g)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        for (r in rules) {
            if (!Regex(r.family).containsMatchIn(g)) continue
            if (r.from != 0 || r.to != 0) {
                if (num !in r.from..r.to) continue
            }
            // A contagem de núcleos ajusta o nível do Mali:
            // MC10+ sobe um tier; MC1-2 desce um tier.
            var tier = r.tier
            // Applies only to names starting with "mali" after normalization, so Immortalis is
            // never adjusted. Cores are read from the raw string; the regex ignores case.
            if (g.startsWith("mali")) {
                val cores = maliCores(gpu)
                // Clamped to 0..4. "Mali-G78 MC10" goes from 2 to 3. "Mali-G52 MC2" stays 0.
                if (cores in 1..2 && tier > 0) tier = (tier - 1)
                if (cores >= 10 && tier < 4) tier = (tier + 1)
            }
            return tier
        }
        // No rule matched, so the GPU is unknown and profile() returns null.
        return -1
    }

    /** Perfil padrão para o tier da GPU (ou null = desconhecido). */
    fun profile(gpu: String): Profile? = when (tierOf(gpu)) {
        // Only scale4 and lightMode vary by tier. fpsMode and filter are the same for every tier.
        0 -> Profile(gpu, 0, scale4 = 4,  fpsMode = 50, lightMode = 1, filter = 0)
        1 -> Profile(gpu, 1, scale4 = 5,  fpsMode = 50, lightMode = 1, filter = 0)
        2 -> Profile(gpu, 2, scale4 = 6,  fpsMode = 50, lightMode = 0, filter = 0)
        3 -> Profile(gpu, 3, scale4 = 8,  fpsMode = 50, lightMode = 0, filter = 0)
        4 -> Profile(gpu, 4, scale4 = 12, fpsMode = 50, lightMode = 0, filter = 0)
        else -> null
    }

    /** Grava os valores do perfil nas configurações do motor. */
    fun apply(p: Profile, s: EngineSettings) {
        s["scale4"] = p.scale4
        s["fps_mode"] = p.fpsMode
        s["light_mode"] = p.lightMode
        s["filter"] = p.filter
        // Persiste o tier ativo em dr_gpu_tier.
        s["dr_gpu_tier"] = p.tier
    }

    /**
     * gpu keeps the string passed to profile(), not the normalized form.
     */
    data class Profile(
        val gpu: String,
        val tier: Int,
        val scale4: Int,
        val fpsMode: Int,
        val lightMode: Int,
        val filter: Int,
    )
}
