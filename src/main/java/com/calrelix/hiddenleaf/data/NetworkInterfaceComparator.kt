/*
 * Sorts network interfaces so those named with a listed prefix come before all others.
 */
package com.calrelix.hiddenleaf.data

import java.net.NetworkInterface

class NetworkInterfaceComparator : Comparator<NetworkInterface> {
    override fun compare(o1: NetworkInterface, o2: NetworkInterface): Int {
        val prefixes = listOf("wlan", "swlan", "eth", "ap")
        // Negating turns a match into false, which sorts below true; two matches or two
        // non-matches compare equal.
        return ((prefixes.any { o1.name.startsWith(it) }).not()).compareTo((prefixes.any { o2.name.startsWith(it) }).not())
    }
}
