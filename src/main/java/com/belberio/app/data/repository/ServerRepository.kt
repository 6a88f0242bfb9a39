/*
 * Thin pass-through layer over the API service for listing servers, details, metrics, commands,
 * services and power actions. Each method forwards its arguments, wrapping command and
 * service-action parameters in request objects, and returns the raw ApiResponse. Callers must
 * therefore check success and error themselves, unlike the Result-based auth and profile
 * repositories. The api getter asks RetrofitClient for the service on every call, so each request
 * uses whatever service RetrofitClient returns at that moment.
 */
package com.belberio.app.data.repository

import com.belberio.app.data.api.ApiService
import com.belberio.app.data.api.RetrofitClient
import com.belberio.app.data.model.ApiResponse
import com.belberio.app.data.model.CommandRequest
import com.belberio.app.data.model.CommandResult
import com.belberio.app.data.model.ConnectionResult
import com.belberio.app.data.model.MetricPoint
import com.belberio.app.data.model.Server
import com.belberio.app.data.model.ServerDetail
import com.belberio.app.data.model.ServiceActionRequest
import com.belberio.app.data.model.ServiceActionResult
import com.belberio.app.data.model.ServiceInfo

class ServerRepository {
    private val api: ApiService get() = RetrofitClient.getApiService()

    /**
     * Defaults request the first page of 20 servers with no search filter.
     */
    suspend fun getServers(page: Int = 1, perPage: Int = 20, search: String? = null): ApiResponse<List<Server>> =
        api.getServers(page, perPage, search)

    suspend fun getServerDetail(id: Int): ApiResponse<ServerDetail> =
        api.getServerDetail(id)

    /**
     * hours defaults to 24 and sets the window of metric points requested.
     */
    suspend fun getServerMetrics(id: Int, hours: Int = 24): ApiResponse<List<MetricPoint>> =
        api.getServerMetrics(id, hours)

    suspend fun executeCommand(id: Int, command: String): ApiResponse<CommandResult> =
        api.executeCommand(id, CommandRequest(command))

    suspend fun getServerServices(id: Int): ApiResponse<List<ServiceInfo>> =
        api.getServerServices(id)

    suspend fun rebootServer(id: Int): ApiResponse<Map<String, String>> =
        api.serverReboot(id)

    suspend fun shutdownServer(id: Int): ApiResponse<Map<String, String>> =
        api.serverShutdown(id)

    suspend fun testConnection(id: Int): ApiResponse<ConnectionResult> =
        api.testServerConnection(id)

    suspend fun serviceAction(id: Int, service: String, action: String): ApiResponse<ServiceActionResult> =
        api.serviceAction(id, ServiceActionRequest(service, action))
}
