/*
 * Immutable snapshot of the profile screen: account fields, three password inputs, per-field
 * errors, save status and a notifications flag.
 */
package com.belberio.app.ui.profile

data class ProfileUiState(
    val isLoading: Boolean = true,
    val username: String = "",
    val email: String = "",
    val role: String = "",
    val currentPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val isSaving: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null,
    val emailError: String? = null,
    val newPasswordError: String? = null,
    val confirmPasswordError: String? = null,
    val notificationsEnabled: Boolean = true
)
