package com.belberio.app.data.repository

/**
 * Result from a successful login or registration call.
 */
data class LoginResult(
    val token: String,
    val userId: Int,
    val username: String,
    val email: String,
    val role: String
)
