/*
 * Keeps the server list screen's state in a StateFlow and fills it page by page from
 * ServerRepository. Startup, a search change and a refresh all run loadServers, which cancels
 * pending loads and refetches page 1, while loadMore appends the next page. Only fetchServers
 * writes results or errors back, and it clears both loading flags.
 */
package com.belberio.app.ui.servers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belberio.app.data.repository.ServerRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ServerListViewModel : ViewModel() {

    private val repository = ServerRepository()

    private val _uiState = MutableStateFlow(ServerListUiState())
    val uiState: StateFlow<ServerListUiState> = _uiState.asStateFlow()

    init {
        loadServers()
    }

    fun loadServers() {
        // A new first page drops the loads still in flight, so no older answer lands after it.
        viewModelScope.coroutineContext.cancelChildren()
        viewModelScope.launch {
            // Resets isLoadingMore too, since cancelling a running loadMore would otherwise leave
            // it set.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null, currentPage = 1, servers = emptyList(), isLoadingMore = false)
            fetchServers(page = 1)
        }
    }

    fun loadMore() {
        val state = _uiState.value
        // Blocks a second page request while one runs or after the last page.
        if (state.isLoadingMore || !state.hasMore) return
        viewModelScope.launch {
            _uiState.value = state.copy(isLoadingMore = true)
            fetchServers(page = state.currentPage + 1, append = true)
        }
    }

    fun updateSearch(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
        loadServers()
    }

    private suspend fun fetchServers(page: Int, append: Boolean = false) {
        try {
            val search = _uiState.value.searchQuery.ifBlank { null }
            val response = repository.getServers(page = page, search = search)
            if (response.success) {
                val newList = if (append) (_uiState.value.servers + (response.data ?: emptyList())) else (response.data ?: emptyList())
                // For example, page 2 of 3 total pages gives true, page 3 gives false, and a
                // missing pagination block also ends paging.
                val hasMore = response.pagination?.let { page < it.total_pages } ?: false
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    servers = newList,
                    error = null,
                    currentPage = page,
                    isLoadingMore = false,
                    hasMore = hasMore,
                )
            } else {
                // On failure the list, page and hasMore stay as they were, so a failed loadMore
                // can be retried.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = response.error ?: "Failed to load servers",
                    isLoadingMore = false,
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that a load cancelled by loadServers is not shown as an error by the
            // catch below.
            throw e
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                error = e.message ?: "Network error",
                isLoadingMore = false,
            )
        }
    }
}
