package com.belberio.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.belberio.app.data.api.RetrofitClient
import com.belberio.app.data.api.SessionManager
import com.belberio.app.util.PreferencesManager
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the backend stand-in (stubs/backend.py) on 127.0.0.1 for the tests; each one ends with the JVM.
 */
object Backend {
    /**
     * One stand-in with default settings for the whole JVM (Robolectric loads this class once more);
     * each read points the app at it through backend.url.
     */
    val url: String
        get() = (System.getProperty("backend.shared") ?: start().also { System.setProperty("backend.shared", it) })
            .also { System.setProperty("backend.url", it) }

    fun start(vararg args: String): String {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder(listOf("python3", File("stubs/backend.py").absolutePath, "$port") + args)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return "http://127.0.0.1:$port/"
            Thread.sleep(100)
        }
        error("backend stand-in did not start")
    }

    /** Calls the shared stand-in directly; returns the answer's body. */
    fun call(method: String, path: String, body: String? = null, token: String? = null): String {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /** Signs the seeded admin in and returns the token. */
    fun login(): String = Regex("\"token\": ?\"(\\w+)\"")
        .find(call("POST", "api/auth/login", """{"username":"admin","password":"admin123"}"""))!!.groupValues[1]

    /**
     * Clears the state that a previous test left in this process (stored user, token, session),
     * then stores the signed-in admin when asked, as a sign-in would.
     */
    fun resetApp(signedIn: Boolean) = runBlocking {
        url
        val prefs = PreferencesManager(ApplicationProvider.getApplicationContext())
        prefs.clear()
        RetrofitClient.setToken("")
        SessionManager.restoreSession()
        SessionManager.consumeLogoutRequest()
        if (signedIn) prefs.saveUserData(login(), 1, "admin", "admin@example.com", "admin")
    }
}

/**
 * Resets the app's state before the activity rule launches MainActivity (see resetApp). Afterwards
 * it lets the main looper run what answers still in flight posted, since Robolectric drops that
 * queue between tests and Compose's main dispatcher would then wait forever in the next test.
 */
class AppState(private val signedIn: Boolean) : ExternalResource() {
    override fun before() = Backend.resetApp(signedIn)

    override fun after() = repeat(10) {
        Thread.sleep(100)
        ShadowLooper.idleMainLooper()
    }
}

/** Waits until a node shows text (or a part of it). */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) = waitUntil(timeoutMillis) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Clicks through the node's semantics, so that it works where the node lies below the screen's end. */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
