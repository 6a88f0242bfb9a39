package com.belberio.app.ui.servers

import com.belberio.app.data.model.LatestMetrics
import com.belberio.app.data.model.MetricPoint
import com.belberio.app.data.model.Server
import com.belberio.app.data.model.ServiceInfo

/**
 * Defaults describe the first screen: loading the detail, overview tab, nothing fetched yet.
 * serviceActionInProgress holds "action:service" while a service action runs.
 */
data class ServerDetailUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val server: Server? = null,
    val metrics: LatestMetrics? = null,
    val metricsHistory: List<MetricPoint> = emptyList(),
    val services: List<ServiceInfo> = emptyList(),
    val isLoadingServices: Boolean = false,
    val servicesError: String? = null,
    val isTestingConnection: Boolean = false,
    val connectionResult: Boolean? = null,
    val actionMessage: String? = null,
    val isActionLoading: Boolean = false,
    val commandText: String = "",
    val commandOutput: String? = null,
    val commandError: String? = null,
    val isExecutingCommand: Boolean = false,
    val selectedTab: Int = 0,
    val serviceActionInProgress: String? = null,
    val serviceActionMessage: String? = null,
)
