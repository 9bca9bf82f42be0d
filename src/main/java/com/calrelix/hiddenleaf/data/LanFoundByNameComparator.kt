package com.calrelix.hiddenleaf.data

/**
 * Orders found LAN hosts by their beacon name, ignoring case.
 */
class LanFoundByNameComparator : Comparator<Lan.Found> {
    /**
     * Names differing only in case compare equal, so their relative order is up to the sort.
     */
    override fun compare(a: Lan.Found, b: Lan.Found): Int =
        compareValues(a.beacon.name.lowercase(), b.beacon.name.lowercase())
}
