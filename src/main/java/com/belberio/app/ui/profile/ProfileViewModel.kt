/*
 * Holds the profile form in one StateFlow. load fills it from ProfileRepository when the model is
 * created, the update* methods change one field each, and save validates the form and then sends
 * all of it. A successful save also stores the email through PreferencesManager and empties the
 * three password fields.
 */
package com.belberio.app.ui.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belberio.app.data.repository.ProfileRepository
import com.belberio.app.util.PreferencesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private val EMAIL_REGEX = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/**
 * Loads the profile on creation. Editing a field clears that field's error and any message; save
 * checks the fields locally and sends nothing while any check fails.
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ProfileRepository()
    private val prefs = PreferencesManager(application)

    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // Either outcome clears isLoading; a failure keeps the current fields and shows the
            // message.
            repository.getProfile()
                .onSuccess { p ->
                    _uiState.update {
                        it.copy(
                            isLoading = false, username = p.username, email = p.email,
                            role = p.role, notificationsEnabled = p.notifications_enabled
                        )
                    }
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.message ?: "Failed to load profile") } }
        }
    }

    fun updateEmail(email: String) = _uiState.update {
        it.copy(email = email, emailError = null, error = null, successMessage = null)
    }

    fun updateCurrentPassword(password: String) = _uiState.update {
        it.copy(currentPassword = password, error = null, successMessage = null)
    }

    fun updateNewPassword(password: String) = _uiState.update {
        it.copy(newPassword = password, newPasswordError = null, error = null, successMessage = null)
    }

    fun updateConfirmPassword(password: String) = _uiState.update {
        it.copy(confirmPassword = password, confirmPasswordError = null, error = null, successMessage = null)
    }

    // Unlike the other updates, this one leaves error and successMessage as they are.
    fun updateNotificationsEnabled(enabled: Boolean) = _uiState.update { it.copy(notificationsEnabled = enabled) }

    fun save() {
        val s = _uiState.value
        // The trimmed email is what gets checked, sent and stored.
        val email = s.email.trim()
        val emailError = if (EMAIL_REGEX.matches(email)) null else "Invalid email address"
        val newPasswordError =
            if (s.newPassword.isNotBlank() && s.newPassword.length < 6) "Password must be at least 6 characters" else null
        // Compared even when both are blank; in that case they match and no error is set.
        val confirmPasswordError = if (s.confirmPassword != s.newPassword) "Passwords do not match" else null
        if (emailError != null || newPasswordError != null || confirmPasswordError != null) {
            // All three errors are written together, so a field that now passes loses its old
            // error, and no request is sent.
            _uiState.value = s.copy(
                emailError = emailError,
                newPasswordError = newPasswordError,
                confirmPasswordError = confirmPasswordError
            )
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, error = null, successMessage = null) }
            // Sends the snapshot s taken before validation, not the state at the moment of the
            // call.
            val result = repository.updateProfile(
                email, s.currentPassword, s.newPassword, s.confirmPassword, s.notificationsEnabled
            )
            result.onSuccess { message ->
                prefs.saveProfile(email)
                _uiState.update {
                    it.copy(
                        isSaving = false, successMessage = message,
                        currentPassword = "", newPassword = "", confirmPassword = ""
                    )
                }
            }.onFailure { e ->
                _uiState.update { it.copy(isSaving = false, error = e.message ?: "Update failed") }
            }
        }
    }
}
