/*
 * Serializable dashboard data; every field is nullable and decodes to null when absent.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DashboardStats(
    val application: String? = null,
    val version: String? = null,
    val stats: Stats? = null
)
