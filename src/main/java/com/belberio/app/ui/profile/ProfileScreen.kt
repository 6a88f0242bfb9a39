/*
 * Shows the uiState of ProfileViewModel as an account form. The form has the name and role, an
 * email field and three password fields with their error slots, a notifications switch, and the
 * save result. Edits reach the vm through the Update* objects and Save calls vm.save. Sign Out
 * goes straight to onSignOut without passing through the vm.
 */
package com.belberio.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belberio.app.ui.auth.Field

/**
 * Profile form; field edits go through the Update* function objects bound to the view model.
 */
@Composable
fun ProfileScreen(onSignOut: () -> Unit, vm: ProfileViewModel = viewModel()) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    // remember(vm) keeps one handler object per vm across recompositions and builds new ones only
    // if vm changes.
    val onEmail = remember(vm) { UpdateEmail(vm) }
    val onCurrent = remember(vm) { UpdateCurrentPassword(vm) }
    val onNew = remember(vm) { UpdateNewPassword(vm) }
    val onConfirm = remember(vm) { UpdateConfirmPassword(vm) }
    val onNotifications = remember(vm) { UpdateNotificationsEnabled(vm) }

    Scaffold { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Account", style = MaterialTheme.typography.headlineSmall)
            if (state.isLoading) CircularProgressIndicator()
            Text("${state.username} (${state.role})")
            // The fourth argument is Field's error; emailError is set by a failed save and cleared
            // by editing the email.
            Field(state.email, onEmail, "Email", state.emailError)
            // The current password has no local check, so its error slot is always null.
            Field(state.currentPassword, onCurrent, "Current Password", null, secret = true)
            Field(state.newPassword, onNew, "New Password", state.newPasswordError, secret = true)
            Field(state.confirmPassword, onConfirm, "Confirm New Password", state.confirmPasswordError, secret = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Notifications", modifier = Modifier.weight(1f))
                // Toggling only changes the form state; nothing is sent until Save.
                Switch(checked = state.notificationsEnabled, onCheckedChange = onNotifications)
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.successMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // Disabled while isSaving, so a second tap cannot start a second update.
            Button(onClick = vm::save, enabled = !state.isSaving, modifier = Modifier.fillMaxWidth()) { Text("Save") }
            // Sign-out bypasses the vm; the caller clears the session.
            OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign Out") }
        }
    }
}
