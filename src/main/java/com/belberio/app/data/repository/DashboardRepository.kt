/*
 * Exposes the dashboard status call, fetching the service from RetrofitClient on every access and
 * returning the raw ApiResponse without wrapping it in a Result.
 */
package com.belberio.app.data.repository

import com.belberio.app.data.api.ApiService
import com.belberio.app.data.api.RetrofitClient
import com.belberio.app.data.model.ApiResponse
import com.belberio.app.data.model.DashboardStats

class DashboardRepository {
    private val api: ApiService get() = RetrofitClient.getApiService()

    suspend fun getStatus(): ApiResponse<DashboardStats> = api.getStatus()
}
