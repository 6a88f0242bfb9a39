/*
 * Serializable command answer; output is null when the backend omits it.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CommandResult(val output: String? = null)
