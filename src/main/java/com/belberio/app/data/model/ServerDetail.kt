/*
 * Serializable pairing of a Server with its LatestMetrics; either may be null when absent.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerDetail(
    val server: Server? = null,
    val metrics: LatestMetrics? = null,
)
