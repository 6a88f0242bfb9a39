/*
 * Serializable summary of server counts and average CPU, RAM and disk; absent fields decode as
 * zero, and keys match the snake_case property names.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Stats(
    val total_servers: Int = 0,
    val online_servers: Int = 0,
    val offline_servers: Int = 0,
    val avg_cpu: Double = 0.0,
    val avg_ram: Double = 0.0,
    val avg_disk: Double = 0.0
)
