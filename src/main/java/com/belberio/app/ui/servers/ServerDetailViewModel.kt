/*
 * Keeps the state of one server's detail screen in a single MutableStateFlow of
 * ServerDetailUiState and exposes it read-only. Each public action launches a coroutine in
 * viewModelScope and calls the repository with the stored serverId. It sets a loading flag, then
 * replaces it with the result or an error text. load must run first to set the id; until then
 * calls use 0. Choosing a tab starts the metrics or services load when that data is still empty,
 * and clearActionMessage resets the shown messages.
 */
package com.belberio.app.ui.servers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belberio.app.data.model.ApiResponse
import com.belberio.app.data.repository.ServerRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ServerDetailViewModel : ViewModel() {

    private val repository = ServerRepository()
    /**
     * Stays 0 until load is called, and every repository call passes whatever value it holds when
     * that call runs.
     */
    private var serverId: Int = 0

    /**
     * Every update reads the current value and copies it, so fields not named in a copy keep their
     * values from earlier actions.
     */
    private val _uiState = MutableStateFlow(ServerDetailUiState())
    val uiState: StateFlow<ServerDetailUiState> = _uiState.asStateFlow()

    // ── Load ──────────────────────────────────────────────────────────────────

    fun load(id: Int) {
        // Set before loadDetail so the request it launches uses the new id.
        serverId = id
        loadDetail()
    }

    private fun loadDetail() {
        viewModelScope.launch {
            // Clears any old error while reloading; server and metrics keep their previous values
            // until a successful response replaces them.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val response = repository.getServerDetail(serverId)
                if (response.success) {
                    // A successful response with null data still sets both server and metrics to
                    // null.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        server = response.data?.server,
                        metrics = response.data?.metrics,
                        error = null
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = response.error ?: "Failed to load server details"
                    )
                }
            } catch (e: Exception) {
                // The exception's message is shown when it has one; otherwise the fallback text is
                // used.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.message ?: "Network error"
                )
            }
        }
    }

    /**
     * There is no loading flag here. A failed or unsuccessful request leaves the state unchanged,
     * so metricsHistory stays empty and selectTab(1) tries again on the next visit.
     */
    fun loadMetrics() {
        viewModelScope.launch {
            try {
                val response = repository.getServerMetrics(serverId)
                if (response.success) {
                    _uiState.value = _uiState.value.copy(
                        metricsHistory = response.data ?: emptyList()
                    )
                }
            } catch (_: Exception) {}
        }
    }

    fun loadServices() {
        viewModelScope.launch {
            // selectTab reads isLoadingServices so that it does not start a second load while one
            // is running.
            _uiState.value = _uiState.value.copy(isLoadingServices = true, servicesError = null)
            try {
                val response = repository.getServerServices(serverId)
                if (response.success) {
                    _uiState.value = _uiState.value.copy(
                        isLoadingServices = false,
                        services = response.data ?: emptyList()
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoadingServices = false,
                        servicesError = response.error ?: "Failed to load services"
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoadingServices = false,
                    servicesError = e.message ?: "Network error"
                )
            }
        }
    }

    // ── Connection ────────────────────────────────────────────────────────────

    fun testConnection() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isTestingConnection = true,
                connectionResult = null,
                actionMessage = null
            )
            try {
                val response = repository.testConnection(serverId)
                // A success with null data falls to the else branch and is reported as
                // connectionResult false.
                if (response.success && response.data != null) {
                    val connected = response.data.connected
                    // When connected is false and data.error is null, the message becomes
                    // "Connection failed: Unknown error".
                    val message = if (connected) "Connection successful"
                    else "Connection failed: ${response.data.error ?: "Unknown error"}"
                    _uiState.value = _uiState.value.copy(
                        isTestingConnection = false,
                        connectionResult = connected,
                        actionMessage = message
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isTestingConnection = false,
                        connectionResult = false,
                        actionMessage = response.error ?: "Test failed"
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isTestingConnection = false,
                    connectionResult = false,
                    actionMessage = e.message ?: "Network error"
                )
            }
        }
    }

    // ── Power actions ─────────────────────────────────────────────────────────

    fun reboot() = runAction("Rebooting server...") { repository.rebootServer(serverId) }
    /**
     * reboot and shutdown differ only in the loading text and the repository call they hand to
     * runAction.
     */
    fun shutdown() = runAction("Shutting down server...") { repository.shutdownServer(serverId) }

    /**
     * The action is run inside the coroutine. loadingMsg fills actionMessage while the call is
     * pending, and the outcome text replaces it. Only response.success and error are read; the
     * returned map is ignored.
     */
    private fun runAction(loadingMsg: String, action: suspend () -> ApiResponse<Map<String, String>>) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isActionLoading = true, actionMessage = loadingMsg)
            try {
                val response = action()
                if (response.success) {
                    _uiState.value = _uiState.value.copy(
                        isActionLoading = false,
                        actionMessage = "Command executed successfully"
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isActionLoading = false,
                        actionMessage = response.error ?: "Action failed"
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isActionLoading = false,
                    actionMessage = e.message ?: "Network error"
                )
            }
        }
    }

    // ── Command execution ─────────────────────────────────────────────────────

    fun updateCommand(text: String) {
        // Editing the text clears the previous output and error, so a result is never shown beside
        // a command other than the one that produced it.
        _uiState.value = _uiState.value.copy(commandText = text, commandOutput = null, commandError = null)
    }

    fun executeCommand() {
        // The text is trimmed first. Input such as "   " becomes blank and returns without
        // launching or changing state.
        val cmd = _uiState.value.commandText.trim()
        if (cmd.isBlank()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isExecutingCommand = true,
                commandOutput = null,
                commandError = null
            )
            try {
                val response = repository.executeCommand(serverId, cmd)
                if (response.success) {
                    // A success with null data or null output is shown as "(no output)".
                    _uiState.value = _uiState.value.copy(
                        isExecutingCommand = false,
                        commandOutput = response.data?.output ?: "(no output)"
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isExecutingCommand = false,
                        commandError = response.error ?: "Command failed"
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isExecutingCommand = false,
                    commandError = e.message ?: "Failed to execute command"
                )
            }
        }
    }

    // ── Tab selection ─────────────────────────────────────────────────────────

    fun selectTab(tab: Int) {
        // Tab 1 loads metrics only when the history is empty. Tab 3 loads services only when the
        // list is empty and no load is running. Any other tab only records the selection.
        _uiState.value = _uiState.value.copy(selectedTab = tab)
        when (tab) {
            1 -> if (_uiState.value.metricsHistory.isEmpty()) loadMetrics()
            3 -> if (_uiState.value.services.isEmpty() && !_uiState.value.isLoadingServices) loadServices()
        }
    }

    // ── Services ──────────────────────────────────────────────────────────────

    fun serviceAction(service: String, action: String) {
        viewModelScope.launch {
            // The in-progress key joins action and service. For action "restart" and service
            // "nginx" it is "restart:nginx", and on success the message is "Service 'nginx'
            // restarted.".
            _uiState.value = _uiState.value.copy(
                serviceActionInProgress = "$action:$service",
                serviceActionMessage = null
            )
            try {
                val response = repository.serviceAction(serverId, service, action)
                if (response.success) {
                    _uiState.value = _uiState.value.copy(
                        serviceActionInProgress = null,
                        serviceActionMessage = "Service '$service' ${action}ed."
                    )
                    // After a successful action the list is reloaded, so the services show their
                    // new state. loadServices launches its own coroutine and sets
                    // isLoadingServices itself.
                    loadServices()
                } else {
                    _uiState.value = _uiState.value.copy(
                        serviceActionInProgress = null,
                        serviceActionMessage = response.error ?: "Action failed"
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    serviceActionInProgress = null,
                    serviceActionMessage = e.message ?: "Network error"
                )
            }
        }
    }

    /**
     * Only these three message fields are reset; commandOutput, commandError and the error fields
     * keep their values.
     */
    fun clearActionMessage() {
        _uiState.value = _uiState.value.copy(
            serviceActionMessage = null,
            connectionResult = null,
            actionMessage = null
        )
    }
}
