/*
 * One downloadable driver file: its name, download link and size.
 */
package com.calrelix.hiddenleaf.data

data class DriverAsset(val name: String, val url: String, val size: Long)
