/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, which RetrofitClient turns
 * into working implementations. Paths have no leading slash, so they resolve relative to the base
 * URL's path. Most calls return an ApiResponse wrapper. The login, register, notification-list and
 * unread-count calls return bare response bodies instead. Because each call returns a body type, a
 * non-2xx status surfaces as a thrown HttpException rather than as a value.
 */
package com.belberio.app.data.api

import com.belberio.app.data.model.ApiResponse
import com.belberio.app.data.model.AppVersionResponse
import com.belberio.app.data.model.CommandRequest
import com.belberio.app.data.model.CommandResult
import com.belberio.app.data.model.ConnectionResult
import com.belberio.app.data.model.DashboardStats
import com.belberio.app.data.model.FcmRegisterRequest
import com.belberio.app.data.model.LoginRequest
import com.belberio.app.data.model.LoginResponse
import com.belberio.app.data.model.MetricPoint
import com.belberio.app.data.model.NotificationListResponse
import com.belberio.app.data.model.ProfileUpdateRequest
import com.belberio.app.data.model.RegisterRequest
import com.belberio.app.data.model.Server
import com.belberio.app.data.model.ServerDetail
import com.belberio.app.data.model.ServiceActionRequest
import com.belberio.app.data.model.ServiceActionResult
import com.belberio.app.data.model.ServiceInfo
import com.belberio.app.data.model.UnreadCountResponse
import com.belberio.app.data.model.UserProfile
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    
    // Auth
    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse
    
    /**
     * Returns the same LoginResponse type as login, so callers can handle both results the same
     * way.
     */
    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): LoginResponse
    
    // Servers
    @GET("api/servers")
    suspend fun getServers(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
        @Query("search") search: String? = null
    ): ApiResponse<List<Server>>
    
    /**
     * The {id} placeholder is filled from the id argument. For example, id 7 requests
     * api/servers/7.
     */
    @GET("api/servers/{id}")
    suspend fun getServerDetail(@Path("id") id: Int): ApiResponse<ServerDetail>
    
    /**
     * With the default, the query is hours=24. Passing 6 sends hours=6 instead.
     */
    @GET("api/servers/{id}/metrics")
    suspend fun getServerMetrics(
        @Path("id") id: Int,
        @Query("hours") hours: Int = 24
    ): ApiResponse<List<MetricPoint>>
    
    /**
     * Returns the list of services for a single server, wrapped in ApiResponse.
     */
    @GET("api/servers/{id}/services")
    suspend fun getServerServices(@Path("id") id: Int): ApiResponse<List<ServiceInfo>>
    
    // Server Actions
    @POST("api/servers/{id}/service-action")
    suspend fun serviceAction(
        @Path("id") id: Int,
        @Body request: ServiceActionRequest
    ): ApiResponse<ServiceActionResult>
    
    /**
     * The CommandRequest body is encoded to JSON by the kotlinx converter set up in
     * RetrofitClient.
     */
    @POST("api/servers/{id}/execute")
    suspend fun executeCommand(
        @Path("id") id: Int,
        @Body command: CommandRequest
    ): ApiResponse<CommandResult>
    
    /**
     * Sends a POST with no body. The result is decoded as a plain string-to-string map rather than
     * a typed model.
     */
    @POST("api/servers/{id}/reboot")
    suspend fun serverReboot(@Path("id") id: Int): ApiResponse<Map<String, String>>
    
    /**
     * Like reboot, this sends no body and returns an untyped string map.
     */
    @POST("api/servers/{id}/shutdown")
    suspend fun serverShutdown(@Path("id") id: Int): ApiResponse<Map<String, String>>
    
    /**
     * Asks the backend to test its connection to the server. The outcome is typed as
     * ConnectionResult.
     */
    @POST("api/servers/{id}/test-connection")
    suspend fun testServerConnection(@Path("id") id: Int): ApiResponse<ConnectionResult>
    
    // Metrics
    @GET("api/refresh-metrics")
    suspend fun refreshMetrics(): ApiResponse<Map<String, Any>>
    
    // Dashboard
    @GET("api/status")
    suspend fun getStatus(): ApiResponse<DashboardStats>
    
    // App Update
    @GET("api/app-version")
    suspend fun checkVersion(): ApiResponse<AppVersionResponse>
    
    // Notifications
    @GET("api/notifications")
    suspend fun getNotifications(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20
    ): NotificationListResponse
    
    /**
     * Returns a bare UnreadCountResponse with no ApiResponse wrapper, like getNotifications.
     */
    @GET("api/notifications/unread-count")
    suspend fun getUnreadCount(): UnreadCountResponse
    
    /**
     * Marks a single notification by id. The map reports the result as booleans.
     */
    @POST("api/notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") id: Int): ApiResponse<Map<String, Boolean>>
    
    /**
     * Takes no arguments; it acts on all notifications for the authenticated user.
     */
    @POST("api/notifications/read-all")
    suspend fun markAllNotificationsRead(): ApiResponse<Map<String, Boolean>>
    
    // FCM
    @POST("api/fcm/register")
    suspend fun registerFcmToken(@Body request: FcmRegisterRequest): ApiResponse<Map<String, Boolean>>
    
    // Profile
    @GET("api/profile")
    suspend fun getProfile(): ApiResponse<UserProfile>
    
    /**
     * Uses PUT with the whole ProfileUpdateRequest as the JSON body.
     */
    @PUT("api/profile")
    suspend fun updateProfile(@Body request: ProfileUpdateRequest): ApiResponse<Map<String, String>>
}
