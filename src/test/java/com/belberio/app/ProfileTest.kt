/*
 * Robolectric tests of the signed-in session and the profile screen. AppState stores the seeded
 * admin before MainActivity launches, so the app opens on the dashboard with a stored token. The
 * UI tests go through the Profile tab. The last test drives ProfileViewModel directly and pumps
 * the main looper itself to see its state change. Profile edits are written to the shared backend,
 * so the edit test restores the admin's original email at its end.
 */
package com.belberio.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belberio.app.data.api.RetrofitClient
import com.belberio.app.ui.profile.ProfileViewModel
import com.belberio.app.util.PreferencesManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** The session and the profile, signed in, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule(order = 0)
    val state = AppState(signedIn = true)

    // The app's coroutine scopes resume on the main thread, as on a device (not on the rule's unconfined default).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val prefs = PreferencesManager(ApplicationProvider.getApplicationContext())

    @Test
    fun storedTokenSignsInAndSignOutReturnsToSignIn() {
        compose.waitForText("Dashboard")
        compose.onNodeWithText("Profile").tap()
        compose.waitForText("Sign Out")
        compose.onNodeWithText("Sign Out").tap()
        compose.waitForText("Sign In")
        // Signing out leaves the stored token as the empty string.
        assertEquals("", runBlocking { prefs.getToken() })
    }

    @Test
    fun a401SignsOut() {
        compose.waitForText("Dashboard")
        // Swaps the client's token for one the backend rejects. The next request, from the Profile
        // screen, gets a 401, which must end the session and clear the stored token.
        RetrofitClient.setToken("expired")
        compose.onNodeWithText("Profile").tap()
        compose.waitForText("Sign In")
        assertEquals("", runBlocking { prefs.getToken() })
    }

    /**
     * Restricts matching to nodes with a set-text action, so a label that also appears as plain
     * text selects the input field.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun profileEditsAreCheckedSavedAndKept() {
        compose.waitForText("Profile")
        compose.onNodeWithText("Profile").tap()
        compose.waitForText("admin@example.com")
        // admin@example is refused as an email address before anything is saved.
        field("Email").performTextReplacement("admin@example")
        compose.onNodeWithText("Save").tap()
        compose.waitForText("Invalid email address")
        field("Email").performTextReplacement("admin@example.org")
        // A new password together with a wrong current password makes the backend refuse the save.
        field("Current Password").performTextInput("wrong-one")
        field("New Password").performTextInput("secret9")
        field("Confirm New Password").performTextInput("secret9")
        compose.onNodeWithText("Save").tap()
        compose.waitForText("Current password is incorrect")
        // With all password fields emptied, the save succeeds and the new email is stored locally.
        field("Current Password").performTextClearance()
        field("New Password").performTextClearance()
        field("Confirm New Password").performTextClearance()
        compose.onNodeWithText("Save").tap()
        compose.waitForText("Profile updated")
        assertEquals("admin@example.org", runBlocking { prefs.getEmail() })
        Backend.call("PUT", "api/profile", """{"email":"admin@example.com"}""", Backend.login())
    }

    @Test
    fun saveChecksFieldsAndSendsNothingWhileOneFails() {
        // The view model is used without any screen; its work resumes on the main looper, which
        // the test idles by hand.
        val vm = ProfileViewModel(ApplicationProvider.getApplicationContext())
        // Waits up to 100 × 50 ms, about five seconds, for the initial profile load to finish.
        repeat(100) { if (vm.uiState.value.isLoading) { Thread.sleep(50); ShadowLooper.idleMainLooper() } }
        vm.updateEmail("not-an-address")
        vm.updateNewPassword("12345")
        vm.updateConfirmPassword("12346")
        vm.save()
        // Runs whatever save posted to the main looper before the state is read.
        ShadowLooper.idleMainLooper()
        with(vm.uiState.value) {
            assertEquals("Invalid email address", emailError)
            // 12345 has five characters, one short of the minimum the message names.
            assertEquals("Password must be at least 6 characters", newPasswordError)
            assertEquals("Passwords do not match", confirmPasswordError)
            // isSaving stays false and no success message appears, so no save was sent while
            // fields failed.
            assertEquals(false, isSaving)
            assertNull(successMessage)
        }
        vm.updateEmail("admin@example.com")
        vm.updateNewPassword("123456")
        // Editing a field clears its own error at once, without another save.
        assertNull(vm.uiState.value.emailError)
        assertNull(vm.uiState.value.newPasswordError)
        vm.save()
        // The remaining mismatch, 123456 against 12346, still blocks the save.
        assertEquals("Passwords do not match", vm.uiState.value.confirmPasswordError)
    }
}
