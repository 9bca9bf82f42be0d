package com.calrelix.hiddenleaf.data

/** A release newer than this build: its version, notes, APK link and size (-1 when unknown). */
data class UpdateInfo(
    val version: String,
    val notes: String,
    val apkUrl: String,
    val size: Long,
    val nightly: Boolean,
)
