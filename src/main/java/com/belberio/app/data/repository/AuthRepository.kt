/*
 * Wraps the login and registration calls of the unauthenticated API service and turns each reply
 * into a Result carrying a LoginResult. Both methods follow the same path: build the request, call
 * the service, accept a reply only when success is set, data is present, the token is non-blank
 * and a user exists, then copy the user fields into LoginResult. Exceptions thrown by the call are
 * caught and returned as failures, so callers only inspect the Result.
 */
package com.belberio.app.data.repository

import com.belberio.app.data.api.RetrofitClient
import com.belberio.app.data.model.LoginRequest
import com.belberio.app.data.model.RegisterRequest

/**
 * Repository for authentication operations.
 */
class AuthRepository {

    suspend fun login(username: String, password: String): Result<LoginResult> {
        return try {
            // Login goes through the unauthenticated service because this call is what obtains the
            // token.
            val api = RetrofitClient.getUnauthenticatedService()
            val response = api.login(LoginRequest(username, password))
            if (response.success && response.data != null) {
                val token = response.data.token
                val user = response.data.user
                // A reply marked successful is still rejected when the token is blank or the user
                // is missing, so callers never get a LoginResult with an empty token.
                if (token.isNotBlank() && user != null) {
                    Result.success(
                        LoginResult(
                            token = token,
                            userId = user.id,
                            username = user.username,
                            email = user.email,
                            role = user.role
                        )
                    )
                } else {
                    Result.failure(Exception("Empty token received"))
                }
            } else {
                // The server's error text is preferred; the fixed message is used only when error
                // is null.
                Result.failure(Exception(response.error ?: "Authentication failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun register(
        username: String,
        email: String?,
        password: String,
        confirmPassword: String
    ): Result<LoginResult> {
        return try {
            val api = RetrofitClient.getUnauthenticatedService()
            // A null email is sent as an empty string through orEmpty.
            val response = api.register(
                RegisterRequest(username, email.orEmpty(), password, confirmPassword)
            )
            if (response.success && response.data != null) {
                val token = response.data.token
                val user = response.data.user
                if (token.isNotBlank() && user != null) {
                    Result.success(
                        LoginResult(
                            token = token,
                            userId = user.id,
                            username = user.username,
                            email = user.email,
                            role = user.role
                        )
                    )
                } else {
                    Result.failure(Exception("Registration succeeded but empty token"))
                }
            } else {
                Result.failure(Exception(response.error ?: "Registration failed"))
            }
        } catch (e: Exception) {
            // Exceptions from the call become failures here instead of reaching the caller.
            Result.failure(e)
        }
    }
}
