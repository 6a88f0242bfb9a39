/*
 * Serializable unread count answer; missing fields default to false and 0.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UnreadCountResponse(val success: Boolean = false, val unread_count: Int = 0)
