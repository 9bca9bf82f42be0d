package com.calrelix.hiddenleaf.engine

import android.content.Context
import dalvik.system.BaseDexClassLoader
import java.io.File

/**
 * Výběr správné knihovny enginu podle CPU: varianta s příponou `_v80` pro ARMv8.0,
 * základní varianta pro ARMv8.2 (atomics, asimdrdm).
 */
object EngineBridge {

    /** Základní jméno knihovny bridge. */
    const val LIBRARY = "un5"

    private const val V80 = "_v80"

    /** Z /proc/cpuinfo: podporuje toto zařízení instrukční sadu ARMv8.2?
     *  (Chybějící nebo nečitelný řádek Features → předpokládáme v80.) */
    val cpuIsV82: Boolean by lazy {
        // An unreadable file or missing Features line yields no usable flags, so the check fails
        // and v80 is chosen.
        val flags = runCatching {
            // Splitting also on ':' keeps the "Features" label apart from the first flag.
            File("/proc/cpuinfo").readLines().firstOrNull { it.startsWith("Features") } ?: ""
        }
            .getOrDefault("")
            .split(' ', '\t', ':')
            .toSet()
        // Both atomics and asimdrdm are required for the base (v82) variant.
        flags.isEmpty() || ("atomics" in flags && "asimdrdm" in flags)
    }

    /** Je knihovna pro tohle CPU zabalená v APK? */
    fun isAvailable(context: Context): Boolean = has(context, forCpu(LIBRARY))

    /** Jméno knihovny per-mod balíčku pro [modId], pomlčky se mění na podtržítka,
     *  např. `wild-hunt-mod` → `un5_wild_hunt_mod`. */
    fun packOf(modId: String): String = "${LIBRARY}_${modId.replace('-', '_')}"

    /** Najde ClassLoader aplikace tuhle knihovnu? */
    fun has(context: Context, library: String): Boolean =
        (context.classLoader as? BaseDexClassLoader)?.findLibrary(library) != null

    /** Pro základní jméno knihovny vrátí správnou variantu (v82 na ARMv8.2 CPU, jinak v80). */
    fun forCpu(library: String): String = if (cpuIsV82) library else library + V80

    /**
     * Vybere bridge knihovnu: první aktivní mod (`modlib/<id>/…` v [activeMods]), jehož
     * balíček je k dispozici, jinak základní knihovnu.
     */
    fun libraryFor(context: Context, activeMods: File): String {
        // An unreadable or missing list gives no mod ids, so the base library is used. Mods are
        // tried in file order and the first packaged one wins.
        val activeId = runCatching { activeMods.readLines() }.getOrDefault(emptyList())
            .map { it.trim() }
            .filter { it.startsWith("modlib/") }
            .map { it.removePrefix("modlib/").substringBefore('/') }
            .firstOrNull { has(context, forCpu(packOf(it))) }
        return if (activeId != null) forCpu(packOf(activeId)) else forCpu(LIBRARY)
    }
}
