/*
 * Checks the in-app update flow against a Backend started with chosen version options. dialogFrom
 * points backend.url at that server, grants the notification permission, launches MainActivity and
 * hands the first alert dialog to the test. The property is put back after each test. The second
 * test also calls UpdateChecker directly to pin down the version comparison.
 */
package com.belberio.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belberio.app.util.UpdateChecker
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule
    val state = AppState(signedIn = false)

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Read when the instance is built, so each test restores whatever value was set before it ran.
     */
    private val previous = System.getProperty("backend.url")

    @After
    fun restore() {
        // The property is cleared rather than set back, because System.setProperty rejects a null
        // value.
        if (previous == null) System.clearProperty("backend.url") else System.setProperty("backend.url", previous)
    }

    /** Runs the main looper until [get] returns non-null. */
    private fun <T> await(get: () -> T?): T {
        // 200 rounds of 50 ms give roughly ten seconds; each round first runs queued main-looper
        // work so posted UI updates can happen.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(50)
        }
        error("timed out")
    }

    private fun dialogFrom(url: String, block: (AlertDialog) -> Unit) {
        System.setProperty("backend.url", url)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // use closes the scenario once the block returns, also when an assertion inside it fails.
        ActivityScenario.launch(MainActivity::class.java).use { block(await { ShadowAlertDialog.getLatestAlertDialog() }) }
    }

    @Test
    fun optionalUpdateDownloadsAndInstalls() {
        val url = Backend.start("--version", "9.0.0", "--notes", "Faster lists")
        dialogFrom(url) { dialog ->
            val message = shadowOf(dialog).message.toString()
            // Passing the message as the failure text shows what the dialog actually said.
            assertTrue(message, "9.0.0" in message && "Faster lists" in message)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val intent = await { shadowOf(app).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The file saved as update.apk in the cache directory must match, byte for byte, what
            // the server serves at app.apk.
            assertArrayEquals(URL(url + "app.apk").readBytes(), File(app.cacheDir, "update.apk").readBytes())
        }
    }

    @Test
    fun forcedUpdateAndVersionRules() {
        val url = Backend.start("--version", "1.10.0", "--force")
        dialogFrom(url) { assertFalse(shadowOf(it).isCancelable) }
        // Equal, remote older, numeric parts (1.10.0 > 1.9.9), missing parts count as 0.
        val updates = listOf("1.10.0", "1.10.1", "1.9.9", "1.10", "1").associateWith {
            // backend.url still names the 1.10.0 server here, since restore runs only after the
            // test; each key is the version handed to UpdateChecker.
            runBlocking { UpdateChecker(it).check().hasUpdate }
        }
        assertEquals(mapOf("1.10.0" to false, "1.10.1" to false, "1.9.9" to true, "1.10" to false, "1" to true), updates)
    }
}
