/*
 * Registration payload; all four fields are required and have no defaults.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val confirm_password: String,
)
