/*
 * Exercises the data layer through the shared RetrofitClient and SessionManager objects, whose
 * token and logout state carry across calls. The first two tests talk to Backend; the third starts
 * a one-route HttpServer so that a malformed login reply can be served. backend.url is what
 * connects AuthRepository to a given server in that test.
 */
package com.belberio.app.data

import com.belberio.app.Backend
import com.belberio.app.data.api.RetrofitClient
import com.belberio.app.data.api.SessionManager
import com.belberio.app.data.model.FcmRegisterRequest
import com.belberio.app.data.repository.AuthRepository
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException

/** The data layer against the backend stand-in, through RetrofitClient as the app uses it. */
@RunWith(AndroidJUnit4::class)
class ApiTest {

    @Test
    fun restOfApiServiceWorksForItsCallers() = runBlocking {
        // Evaluated only for its effect; the value is not used.
        Backend.url
        RetrofitClient.setToken(Backend.login())
        val api = RetrofitClient.getApiService()
        assertTrue(api.refreshMetrics().data!!.containsKey("updated"))
        // Clearing first makes the count start from 0 whatever earlier calls left behind.
        api.markAllNotificationsRead()
        assertEquals(0, api.getUnreadCount().unread_count)
        api.serverShutdown(44)
        api.serverReboot(43)
        // Each of the two server actions adds one unread notification, taking the count from 0 to
        // 2.
        assertEquals(2, api.getUnreadCount().unread_count)
        assertTrue(api.markNotificationRead(api.getNotifications().data.first().id).success)
        // Marking a single notification read lowers the count by exactly one.
        assertEquals(1, api.getUnreadCount().unread_count)
        assertTrue(api.markAllNotificationsRead().success)
        assertEquals(0, api.getUnreadCount().unread_count)
        assertTrue(api.registerFcmToken(FcmRegisterRequest("device-1")).success)
    }

    @Test
    fun a401EndsTheSessionOnce() = runBlocking {
        Backend.url
        RetrofitClient.setToken("not-a-token")
        SessionManager.restoreSession()
        repeat(2) {
            // The expected 401 surfaces as HttpException and is swallowed; any other exception
            // fails the test.
            try {
                RetrofitClient.getApiService().getStatus()
            } catch (_: HttpException) {
            }
            // The first 401 asks for sign-out and drops the token; the second asks nothing more.
            assertTrue(SessionManager.onLogoutRequest.value == (it == 0))
            assertFalse(RetrofitClient.isConfigured())
            // Consuming resets the flag, so the second round shows that no new request was raised.
            SessionManager.consumeLogoutRequest()
        }
        SessionManager.restoreSession()
    }

    @Test
    fun loginWithBlankTokenFails() = runBlocking {
        // Port 0 lets the system pick a free port; every path gets the same reply.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = """{"success":true,"data":{"token":" ","user":{"id":1,"username":"a"}}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val saved = System.getProperty("backend.url")
        System.setProperty("backend.url", "http://127.0.0.1:${server.address.port}/")
        try {
            // The blank token must make login return a failed result carrying this message rather
            // than throw.
            assertEquals("Empty token received", AuthRepository().login("a", "b").exceptionOrNull()?.message)
        } finally {
            // Same restore rule as in UpdateTest: clear the property when it was unset before.
            saved?.let { System.setProperty("backend.url", it) } ?: System.clearProperty("backend.url")
            server.stop(0)
        }
    }
}
