package com.belberio.app.data.model

import kotlinx.serialization.Serializable

/**
 * Common envelope of the backend's answers; pagination comes only with paged lists.
 */
@Serializable
data class ApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val error: String? = null,
    val pagination: Pagination? = null
)

@Serializable
data class Pagination(
    val page: Int = 1,
    val per_page: Int = 20,
    val total: Int = 0,
    val total_pages: Int = 1
)
