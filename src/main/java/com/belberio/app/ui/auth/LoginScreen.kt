/*
 * Sign-in form that rejects blank input locally, calls AuthRepository.login and passes a
 * successful LoginResult to onSignedIn. The caller uses that result to store the session and
 * navigate. The error and loading states drive the message line and whether the button is enabled.
 */
package com.belberio.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belberio.app.data.repository.AuthRepository
import com.belberio.app.data.repository.LoginResult
import kotlinx.coroutines.launch

/**
 * Blank fields are rejected here without a request; the repository's failure message is shown
 * as is.
 */
@Composable
fun LoginScreen(onSignedIn: (LoginResult) -> Unit, onCreateAccount: () -> Unit) {
    // Typed text survives rotation through rememberSaveable, while error and loading start over.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Scaffold { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("BelbeRio Server Manager", style = MaterialTheme.typography.headlineSmall)
            // Any edit clears the shown error.
            Field(username, { username = it; error = null }, "Username")
            Field(password, { password = it; error = null }, "Password", secret = true)
            // At most one message line, shown above the button.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    if (username.isBlank() || password.isBlank()) {
                        error = "Please enter username and password"
                        return@Button
                    }
                    loading = true
                    scope.launch {
                        // The username is trimmed but the password is sent exactly as typed; a new
                        // repository is created for each attempt.
                        AuthRepository().login(username.trim(), password)
                            .onSuccess(onSignedIn)
                            .onFailure { error = it.message ?: "Login failed" }
                        // Reached after either outcome, so the button is enabled again; on success
                        // the callback has already been called.
                        loading = false
                    }
                },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Sign In") }
            // Navigation to registration is left to the caller.
            TextButton(onClick = onCreateAccount) { Text("Create account") }
        }
    }
}
