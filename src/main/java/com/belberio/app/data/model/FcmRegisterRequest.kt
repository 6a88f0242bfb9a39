/*
 * Serializable wrapper for one required token; decoding fails if it is missing.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FcmRegisterRequest(
    val token: String
)
