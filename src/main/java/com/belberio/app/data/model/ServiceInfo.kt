/*
 * Serializable text record of one service's name, load, status and description; any field absent
 * from input decodes as an empty string.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ServiceInfo(
    val name: String = "",
    val load: String = "",
    val status: String = "",
    val description: String = ""
)
