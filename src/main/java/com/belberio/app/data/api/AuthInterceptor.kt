package com.belberio.app.data.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the token as a Bearer header when there is one; a 401 answer ends the session.
 */
class AuthInterceptor(private val token: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = if (token.isBlank()) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        val response = chain.proceed(request)
        if (response.code == 401) SessionManager.invalidateSession()
        return response
    }
}
