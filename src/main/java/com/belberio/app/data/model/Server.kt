/*
 * Holds one server record for kotlinx.serialization; every property has a default, so decoding
 * input that lacks any key still yields a Server.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

/**
 * Property names double as serialized keys, hence the snake_case.
 */
@Serializable
data class Server(
    val id: Int = 0,
    val name: String = "",
    val ip_address: String = "",
    val ssh_port: Int = 22,
    val status: String = "unknown",
    val group_name: String? = null,
    val description: String? = null,
    val cpu_usage: Double? = null,
    val ram_usage: Double? = null,
    val disk_usage: Double? = null,
    val load_average: String? = null,
    val uptime: String? = null,
    val created_at: String? = null,
    val created_by_name: String? = null
)
