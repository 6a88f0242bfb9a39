/*
 * Result of an update check, with download URL and release notes.
 */
package com.belberio.app.util

data class UpdateInfo(
    val hasUpdate: Boolean,
    val version: String,
    val apkUrl: String,
    val forceUpdate: Boolean,
    val releaseNotes: String
)
