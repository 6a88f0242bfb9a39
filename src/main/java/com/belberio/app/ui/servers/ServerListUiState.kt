/*
 * Immutable snapshot of the server list screen: loaded servers, search text, last loaded page and
 * loading flags.
 */
package com.belberio.app.ui.servers

import com.belberio.app.data.model.Server

data class ServerListUiState(
    val isLoading: Boolean = true,
    val servers: List<Server> = emptyList(),
    val error: String? = null,
    val searchQuery: String = "",
    val currentPage: Int = 1,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true,
)
