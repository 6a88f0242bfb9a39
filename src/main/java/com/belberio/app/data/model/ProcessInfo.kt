/*
 * Holds one process's id, name and optional CPU, memory, status and user values for kotlinx
 * serialization.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take their defaults: pid 0, an empty name, and null for the rest.
 */
@Serializable
data class ProcessInfo(
    val pid: Int = 0,
    val name: String = "",
    val cpu_percent: Double? = null,
    val memory_percent: Double? = null,
    val status: String? = null,
    val user: String? = null,
)
