/*
 * One driver release: its title, tag, date and downloadable files.
 */
package com.calrelix.hiddenleaf.data

data class DriverRelease(val title: String, val tag: String, val date: String, val assets: List<DriverAsset>)
