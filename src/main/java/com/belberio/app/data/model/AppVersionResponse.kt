/*
 * Version info with an APK link and forced-update flag; all fields default.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionResponse(
    val version: String = "",
    val apk_url: String = "",
    val force_update: Boolean = false,
    val release_notes: String = ""
)
