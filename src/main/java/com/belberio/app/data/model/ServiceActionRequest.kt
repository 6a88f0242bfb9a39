/*
 * Serializable request naming a service and an action; both fields are required.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ServiceActionRequest(val service: String, val action: String)
