/*
 * Registration form, plus the Field text box that it shares with the other forms. The form sends
 * all four inputs to AuthRepository.register without any local check and shows the failure
 * message. A successful LoginResult goes to onSignedIn, the same path a sign-in takes. Field is
 * also used by LoginScreen and ProfileScreen.
 */
package com.belberio.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.belberio.app.data.repository.AuthRepository
import com.belberio.app.data.repository.LoginResult
import kotlinx.coroutines.launch

/**
 * The backend checks the fields; a successful registration signs the user in through onSignedIn.
 */
@Composable
fun RegisterScreen(onSignedIn: (LoginResult) -> Unit) {
    // Inputs are kept across rotation by rememberSaveable; error and loading are not.
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Scaffold { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("New account", style = MaterialTheme.typography.headlineSmall)
            Field(username, { username = it; error = null }, "Username")
            Field(email, { email = it; error = null }, "Email")
            Field(password, { password = it; error = null }, "Password", secret = true)
            // The confirmation is not compared here; it goes to the repository along with the
            // password.
            Field(confirm, { confirm = it; error = null }, "Confirm Password", secret = true)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    loading = true
                    scope.launch {
                        // No blank check comes before this, so empty fields still reach the
                        // repository. Username and email are trimmed, and both passwords are sent
                        // as typed.
                        AuthRepository().register(username.trim(), email.trim(), password, confirm)
                            .onSuccess(onSignedIn)
                            .onFailure { error = it.message ?: "Registration failed" }
                        // Runs after success or failure, which enables the button again.
                        loading = false
                    }
                },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Register") }
        }
    }
}

/**
 * A one-line text field of the sign-in, register and profile forms; an error shows beneath it,
 * secret hides what is typed.
 */
@Composable
internal fun Field(value: String, onChange: (String) -> Unit, label: String, error: String? = null, secret: Boolean = false) {
    // isError and supportingText both follow error, so a null error shows neither the error colour
    // nor a line beneath the field.
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
        isError = error != null, supportingText = error?.let { { Text(it) } },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
