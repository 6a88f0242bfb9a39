package com.belberio.app.data.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Centralized session state: whether the session is valid and whether
 * a logout has been requested, exposed as StateFlows.
 */
object SessionManager {
    
    private val _isSessionValid = MutableStateFlow(true)
    val isSessionValid: StateFlow<Boolean> = _isSessionValid.asStateFlow()
    
    private val _onLogoutRequest = MutableStateFlow(false)
    val onLogoutRequest: StateFlow<Boolean> = _onLogoutRequest.asStateFlow()
    
    private val _invalidating = MutableStateFlow(false)
    
    /**
     * Marks the session invalid, requests logout and clears the API token.
     * Guards against rapid duplicate calls; returns false if already invalidating.
     */
    fun invalidateSession(): Boolean {
        // Until restoreSession clears the flag, only the first call takes effect and later calls
        // return false.
        if (_invalidating.value) return false
        _invalidating.value = true
        
        _isSessionValid.value = false
        _onLogoutRequest.value = true
        
        // An empty token makes isConfigured false and forces a rebuild on the next getApiService.
        RetrofitClient.setToken("")
        return true
    }
    
    /**
     * Resets the session state to valid.
     */
    fun restoreSession() {
        _isSessionValid.value = true
        // Does not clear onLogoutRequest; consumeLogoutRequest does that.
        _invalidating.value = false
    }
    
    /**
     * Clears the pending logout request.
     */
    fun consumeLogoutRequest() {
        _onLogoutRequest.value = false
    }
}
