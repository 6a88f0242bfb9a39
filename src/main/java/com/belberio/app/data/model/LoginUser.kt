/*
 * Every field has a default, so kotlinx.serialization can decode input that omits id, username,
 * email or role.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginUser(
    val id: Int = 0,
    val username: String = "",
    val email: String = "",
    val role: String = ""
)
