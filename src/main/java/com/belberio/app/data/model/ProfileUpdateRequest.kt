/*
 * Profile update payload; email is required, while password and notification fields default to
 * null.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdateRequest(
    val email: String,
    val current_password: String? = null,
    val new_password: String? = null,
    val confirm_password: String? = null,
    val notifications_enabled: Boolean? = null,
)
