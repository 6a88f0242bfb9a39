/*
 * Serializable connection-check result; missing fields decode as disconnected with no error.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionResult(
    val connected: Boolean = false,
    val error: String? = null
)
