/*
 * Holds one metrics sample: CPU, RAM and disk usage, load average and recording time.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input that lacks any of these keys.
 */
@Serializable
data class MetricPoint(
    val cpu_usage: Double? = null,
    val ram_usage: Double? = null,
    val disk_usage: Double? = null,
    val load_average: String? = null,
    val recorded_at: String? = null
)
