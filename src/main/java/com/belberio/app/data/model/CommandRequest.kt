/*
 * Serializable body carrying one command string for the backend.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CommandRequest(val command: String)
