/*
 * Robolectric tests of the dashboard, the server list and the server detail screens, signed in as
 * the seeded admin. They run against the backend from Backend, which serves 45 servers. openServer
 * searches for a name and opens its detail, optionally on a tab. The paging test drives
 * ServerListViewModel directly. Its second half points the client at a socket the test controls,
 * so it can hold requests and answer them late.
 */
package com.belberio.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belberio.app.data.api.RetrofitClient
import com.belberio.app.ui.servers.ServerListViewModel
import java.net.ServerSocket
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** Home and server detail, signed in, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ServerScreensTest {
    @get:Rule(order = 0)
    val state = AppState(signedIn = true)

    // The app's coroutine scopes resume on the main thread, as on a device (not on the rule's unconfined default).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /** Opens the detail of a server (web-0k has id 5k-4; ids divisible by 7 are offline) on a tab. */
    private fun openServer(name: String, tab: String? = null) {
        compose.waitForText("Search servers")
        compose.onNode(hasText("Search servers") and hasSetTextAction()).performTextInput(name)
        // The typed query is itself the first matching node, so the list entry is the second.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(name).fetchSemanticsNodes().size > 1 }
        compose.onAllNodesWithText(name)[1].tap()
        compose.waitForText("Status:")
        // The first node carrying the tab's label is taken as the tab.
        tab?.let { compose.onAllNodesWithText(it)[0].tap() }
    }

    @Test
    fun dashboardShowsFigures() {
        // Total 45 is the same count the paging test reaches.
        compose.waitForText("Total: 45")
        compose.waitForText("CPU:")
    }

    @Test
    fun serverListPagesAndSearches() {
        compose.waitForText("web-01")
        compose.onNode(hasText("Search servers") and hasSetTextAction()).performTextInput("DB-0")
        // The upper-case query must remove web-01 from the list and still find db-01.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("web-01").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("db-01")
    }

    @Test
    fun pagingStopsAtTheLastPage() {
        val vm = ServerListViewModel()
        // Polls up to 100 times, 50 ms apart, idling the main looper until done holds; it does not
        // fail on timeout, the assertions after it do.
        fun settle(done: () -> Boolean) = repeat(100) { if (!done()) { Thread.sleep(50); ShadowLooper.idleMainLooper() } }
        settle { !vm.uiState.value.isLoading }
        assertEquals(20, vm.uiState.value.servers.size)
        // Pages 2 and 3 take the list from 20 to 40 to 45, after which hasMore is false.
        repeat(2) { page ->
            vm.loadMore()
            settle { vm.uiState.value.currentPage == page + 2 && !vm.uiState.value.isLoadingMore }
        }
        assertEquals(45, vm.uiState.value.servers.size)
        assertFalse(vm.uiState.value.hasMore)
        // A blank query resets the list to its first page of 20.
        vm.updateSearch("  ")
        settle { !vm.uiState.value.isLoading }
        assertEquals(20, vm.uiState.value.servers.size)

        // A next page and a search still on their way when a newer search starts are dropped.
        val held = ServerSocket(0).apply { soTimeout = 10_000 }
        // Accepts connections until one's request line contains part, then returns that socket
        // with the line; other connections get no answer.
        fun take(part: String) = generateSequence { held.accept() }
            .map { it to it.getInputStream().bufferedReader().readLine() }.first { part in it.second }
        // Logged in before the redirect below, because reading Backend.url would set backend.url
        // back to the shared backend.
        val token = Backend.login()
        // The app's next requests go to this socket, which accepts them but answers only when the
        // test writes a reply.
        System.setProperty("backend.url", "http://127.0.0.1:${held.localPort}/")
        RetrofitClient.setToken(token)
        vm.loadMore()
        val nextPage = take("page=2")
        // The page-2 request is still held when this search begins.
        vm.updateSearch("web")
        val olderSearch = take("search=web")
        // Backend.login reads Backend.url, which points backend.url back at the shared backend, so
        // the newest search is answered normally.
        RetrofitClient.setToken(Backend.login())
        vm.updateSearch("db-0")
        settle { !vm.uiState.value.isLoading }
        // Only now are the held requests answered, the older search first. runCatching ignores a
        // socket that can no longer be written.
        for ((request, line) in listOf(olderSearch, nextPage)) runCatching {
            // From a request line such as "GET /api/servers?page=2 HTTP/1.1", the second part
            // minus its leading slash is the path to fetch with the first token.
            val body = Backend.call("GET", line.split(" ")[1].drop(1), token = token).toByteArray()
            // A minimal HTTP/1.1 reply whose Content-Length lets the client read the body without
            // the connection closing.
            request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body)
        }
        repeat(10) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
        // Both late answers must be dropped, leaving db-01 to db-09 on page 1.
        assertEquals(List(9) { "db-0${it + 1}" } to 1, vm.uiState.value.servers.map { it.name } to vm.uiState.value.currentPage)
    }

    @Test
    fun detailTestsConnectionRebootsAndShutsDown() {
        openServer("web-02")
        // web-02 has id 6, which is not divisible by 7, so it starts online and the first
        // connection test succeeds.
        compose.onNodeWithText("Test Connection").tap()
        compose.waitForText("Connection successful")
        compose.onNodeWithText("Reboot").tap()
        compose.waitForText("Command executed successfully")
        // The message is dismissed and the test waits until it is gone, so the next wait cannot
        // match the reboot's message.
        compose.onNodeWithText("Dismiss").tap()
        compose.waitUntil { compose.onAllNodesWithText("Command executed", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Shutdown").tap()
        compose.waitForText("Command executed successfully")
        compose.onNodeWithText("Test Connection").tap()
        // After shutdown the same server fails the connection test.
        compose.waitForText("Connection failed")
    }

    @Test
    fun metricsTabDrawsTheChart() {
        openServer("web-03", "Metrics")
        compose.waitForText("Disk")
        // The Disk label and the missing empty-state text show that metrics history came back for
        // the chart.
        compose.onNodeWithText("No metrics data available").assertDoesNotExist()
    }

    @Test
    fun commandTabRunsCommands() {
        openServer("web-04", "Command")
        compose.waitForText("Run")
        // Run is tapped once with an empty command before hostname is typed.
        compose.onNodeWithText("Run").tap()
        compose.onNode(hasText("Command") and hasSetTextAction()).performTextInput("hostname")
        compose.onNodeWithText("Run").tap()
        // The hostname output names the server, so web-04 then shows in more than one node.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("web-04").fetchSemanticsNodes().size > 1 }
    }

    @Test
    fun servicesTabStopsAndStartsAService() {
        openServer("web-06", "Services")
        compose.waitForText("nginx")
        // The first Stop button is taken to be nginx's; the message awaited next names nginx, and
        // its state must turn inactive.
        compose.onAllNodesWithText("Stop")[0].tap()
        compose.waitForText("Service 'nginx'")
        compose.waitForText("inactive")
    }
}
