/*
 * Loads and updates the user profile through the shared API service, turning each ApiResponse into
 * a Result. The api getter asks RetrofitClient for the service on every use instead of holding
 * one. Server error text is used for failures when present, and exceptions from the call also
 * become failures.
 */
package com.belberio.app.data.repository

import com.belberio.app.data.api.ApiService
import com.belberio.app.data.api.RetrofitClient
import com.belberio.app.data.model.ProfileUpdateRequest
import com.belberio.app.data.model.UserProfile

class ProfileRepository {
    private val api: ApiService get() = RetrofitClient.getApiService()

    suspend fun getProfile(): Result<UserProfile> {
        return try {
            val response = api.getProfile()
            if (response.success && response.data != null) {
                Result.success(response.data)
            } else {
                Result.failure(Exception(response.error ?: "Failed to load profile"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateProfile(
        email: String?,
        currentPassword: String?,
        newPassword: String?,
        confirmPassword: String?,
        notificationsEnabled: Boolean = true
    ): Result<String> {
        return try {
            val response = api.updateProfile(
                ProfileUpdateRequest(
                    email = email.orEmpty(),
                    current_password = currentPassword?.ifBlank { null },
                    new_password = newPassword?.ifBlank { null },
                    confirm_password = confirmPassword?.ifBlank { null },
                    notifications_enabled = notificationsEnabled
                )
            )
            if (response.success) {
                val data = response.data
                // Success does not require data; the message comes from the "message" key, else
                // the fixed text.
                Result.success(data?.get("message") ?: "Profile updated")
            } else {
                Result.failure(Exception(response.error ?: "Update failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
