/*
 * Login payload: a missing token decodes as empty text, and a missing user as null.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginData(
    val token: String = "",
    val user: LoginUser? = null
)
