/*
 * Serializable user profile; missing fields default, notifications to enabled.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val id: Int = 0,
    val username: String = "",
    val email: String = "",
    val role: String = "",
    val notifications_enabled: Boolean = true
)
