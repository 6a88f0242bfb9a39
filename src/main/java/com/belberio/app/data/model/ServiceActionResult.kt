/*
 * Serializable result holding an optional message and output text, each null when absent.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ServiceActionResult(
    val message: String? = null,
    val output: String? = null,
)
