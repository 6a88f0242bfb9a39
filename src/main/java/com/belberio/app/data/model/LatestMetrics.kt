/*
 * Decoded set of usage readings; each field defaults to null, so absent keys still decode.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LatestMetrics(
    val cpu_usage: Double? = null,
    val ram_usage: Double? = null,
    val disk_usage: Double? = null,
    val load_average: String? = null,
    val uptime: String? = null
)
