package com.calrelix.hiddenleaf

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Public
import androidx.compose.ui.graphics.vector.ImageVector
import com.calrelix.hiddenleaf.ui.components.NinjaIcons

/**
 * Destinații de navigare:
 *  - tab-urile de jos (`inBar`);
 *  - restul, accesibile din MAI MULT.
 */
enum class Dest(val route: String, val label: Int, val icon: ImageVector, val inBar: Boolean, val text: Int = 0) {
    /**
     * Declaration order is the bottom bar order; bar and more keep it because filter preserves
     * order.
     */
    HOME("home", R.string.nav_home, NinjaIcons.gate, true),
    ONLINE("online", R.string.ln_nav_online, Icons.Rounded.Public, true),
    CONTROLS("controls", R.string.nav_controls, NinjaIcons.shuriken, true),
    SETTINGS("settings", R.string.nav_settings, NinjaIcons.tools, true),
    MORE("more", R.string.ln_nav_more, Icons.Rounded.GridView, true),

    // subdestinații — accesibile din MAI MULT
    // (`text` = descrierea lor, ca resursă string)
    TEXTURES("textures", R.string.nav_textures, NinjaIcons.brushPen, false, R.string.ln_more_textures),
    MODS("mods", R.string.nav_mods, NinjaIcons.scroll, false, R.string.ln_more_mods),
    DRIVERS("drivers", R.string.nav_drivers, NinjaIcons.bolt, false, R.string.ln_more_drivers),
    CHEATS("cheats", R.string.ln_nav_cheats, Icons.Rounded.LockOpen, false, R.string.ln_more_cheats),
    DEBUG("debug", R.string.nav_debug, NinjaIcons.eye, false, R.string.ln_more_debug),
    ABOUT("about", R.string.about, Icons.Rounded.Info, false, R.string.ln_more_about);

    companion object {
        /**
         * inBar splits the entries into two disjoint lists, computed once.
         */
        val bar = entries.filter { it.inBar }
        val more = entries.filter { !it.inBar }

        // tab-ul căruia îi aparține ruta: ea însăși dacă e în bară, altfel MORE; null dacă ruta nu există
        fun tabOf(route: String?): Dest? {
            // Routes must stay distinct, since the first match wins. Example: "mods" gives MORE,
            // "online" gives ONLINE.
            val d = entries.firstOrNull { it.route == route } ?: return null
            return if (d.inBar) d else MORE
        }
    }
}
