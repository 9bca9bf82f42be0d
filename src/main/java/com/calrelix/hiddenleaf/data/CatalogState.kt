package com.calrelix.hiddenleaf.data

/** State of the pack catalog fetch. */
sealed interface CatalogState {
    /**
     * Loading and Failed carry no data; only Loaded holds the packs.
     */
    object Loading : CatalogState
    data class Loaded(val packs: List<CatalogPack>) : CatalogState
    object Failed : CatalogState
}
