/*
 * One downloadable pack entry: its name, description, link and size.
 */
package com.calrelix.hiddenleaf.data

data class CatalogPack(val name: String, val description: String, val url: String, val size: Long)
