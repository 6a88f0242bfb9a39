package com.belberio.app.data.model

import kotlinx.serialization.Serializable

/**
 * created_at is in epoch milliseconds, comparable with the last notification check.
 */
@Serializable
data class NotificationItem(
    val id: Int = 0,
    val title: String = "",
    val message: String = "",
    val is_read: Boolean = false,
    val created_at: Long = 0
)

@Serializable
data class NotificationListResponse(
    val success: Boolean = false,
    val data: List<NotificationItem> = emptyList(),
    val error: String? = null
)
