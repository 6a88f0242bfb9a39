/*
 * Robolectric UI tests that launch MainActivity with no stored user and drive the sign-in and
 * registration screens against the local backend that Backend starts. The AppState rule clears
 * prefs, token and session before the compose rule launches the activity. The tests then wait for
 * text and tap nodes through the helpers in Backend.kt, and finally read what the app stored in
 * PreferencesManager.
 */
package com.belberio.app

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belberio.app.util.PreferencesManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Start, sign-in and registration, signed out, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * Order 0 makes the reset run before the order-1 rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val state = AppState(signedIn = false)

    // The app's coroutine scopes resume on the main thread, as on a device (not on the rule's unconfined default).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val prefs = PreferencesManager(ApplicationProvider.getApplicationContext())

    @Test
    fun startShowsSignInWithoutStoredToken() {
        compose.activity.let {
            // Start is expected to have asked for POST_NOTIFICATIONS and created at least one
            // notification channel before any screen is checked.
            assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
            assertTrue(it.getSystemService(NotificationManager::class.java)!!.notificationChannels.isNotEmpty())
        }
        compose.waitForText("Sign In")
        compose.onNodeWithText("Create account").assertExists()
    }

    @Test
    fun signInRefusesBlanksShowsServerErrorThenOpensHome() {
        compose.waitForText("Sign In")
        // Both fields are empty here, and the message is checked at once with assertExists rather
        // than waited for, so it must appear without a server round trip.
        compose.onNodeWithText("Sign In").tap()
        compose.onNodeWithText("Please enter username and password").assertExists()
        compose.onNodeWithText("Username").performTextInput("admin")
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Sign In").tap()
        // The seeded admin with a wrong password gets the server's error text, and the form stays
        // usable for a second try.
        compose.waitForText("Invalid username or password")
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput("admin123")
        compose.onNodeWithText("Sign In").tap()
        compose.waitForText("Dashboard")
        // A successful sign-in must have stored a non-blank token.
        assertTrue(runBlocking { prefs.getToken() }.isNotBlank())
    }

    @Test
    fun registerShowsServerErrorThenSignsIn() {
        compose.waitForText("Create account")
        compose.onNodeWithText("Create account").tap()
        compose.onNodeWithText("Username").performTextInput("admin")
        compose.onNodeWithText("Email").performTextInput("new@example.com")
        compose.onNodeWithText("Password").performTextInput("secret1")
        compose.onNodeWithText("Confirm Password").performTextInput("secret1")
        compose.onNodeWithText("Register").tap()
        // admin is already taken on the backend, so the first attempt fails with its error; only
        // the username is changed before retrying.
        compose.waitForText("Username already exists")
        compose.onNodeWithText("Username").performTextClearance()
        compose.onNodeWithText("Username").performTextInput("new-user")
        compose.onNodeWithText("Register").tap()
        compose.waitForText("Dashboard")
        // A successful registration signs in and stores the chosen username.
        assertEquals("new-user", runBlocking { prefs.getUsername() })
    }
}
