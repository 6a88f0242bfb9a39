/*
 * Robolectric tests for the notification path: the in-app poller, the periodic worker and the
 * foreground service. Each test clears app state and posted notifications first. It then creates
 * server notifications on the backend by rebooting servers with a token from Backend. Finally it
 * reads back what the NotificationManager shadow holds as "title: text" strings. The poller is the
 * one held by ServerManagerApp.instance, so start and stop act on the app's own instance.
 */
package com.belberio.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.belberio.app.service.NotificationForegroundService
import com.belberio.app.util.PreferencesManager
import com.belberio.app.worker.NotificationWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferencesManager(app)
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A getter, so each use reads the application's current poller; the !! fails the test if the
     * app has none.
     */
    private val poller get() = ServerManagerApp.instance.notificationPoller!!

    @Before
    fun reset() {
        Backend.resetApp(signedIn = false)
        // cancelAll empties the shadow's list, so posted() shows only what the current test
        // caused.
        manager.cancelAll()
    }

    /**
     * Stores the admin's fresh token in prefs as a sign-in would and returns it, so the test can
     * call the backend as the same user.
     */
    private suspend fun signIn(): String {
        Backend.resetApp(signedIn = true)
        return prefs.getToken()
    }

    /** Rebooting an online server adds a notification "Server rebooting" for the admin. */
    private fun reboot(token: String, id: Int) {
        Backend.call("POST", "api/servers/$id/reboot", token = token)
    }

    private fun posted() = shadowOf(manager).allNotifications.map {
        "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    @Test
    fun pollerPostsNewNotificationOnce() = runBlocking {
        reboot(signIn(), 1)
        // join waits for the check itself, since checkNow runs it on the poller's IO scope.
        poller.checkNow().join()
        assertTrue(posted().toString(), "Server rebooting: web-01 is rebooting" in posted())
        manager.cancelAll()
        // The second check finds nothing newer than the recorded created_at, so nothing is posted
        // again.
        poller.checkNow().join()
        assertEquals(emptyList<String>(), posted())
    }

    @Test
    fun workerIsScheduledAndChecks() = runBlocking {
        val infos = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(NotificationWorker.WORK_NAME).get()
        // The test schedules nothing itself, so the single unique work entry must come from the
        // app's start.
        assertEquals(1, infos.size)
        reboot(signIn(), 2)
        val worker = TestListenableWorkerBuilder<NotificationWorker>(app).build()
        // doWork runs the check directly, without WorkManager's timing.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue(posted().toString(), "Server rebooting: db-01 is rebooting" in posted())
    }

    @Test
    fun serviceRunsInForeground() {
        // The service is expected to have been started during app launch; its intent is the next
        // one in the shadow's queue.
        val started = shadowOf(app).nextStartedService
        assertEquals(NotificationForegroundService::class.java.name, started.component!!.className)
        // A separate controller creates the service to confirm that it calls startForeground with
        // a notification.
        val controller = Robolectric.buildService(NotificationForegroundService::class.java).create()
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        controller.destroy()
    }

    @Test
    fun checkRules() = runBlocking {
        // Nothing without a token, although the admin has notifications.
        reboot(Backend.login(), 1)
        // The reboot used a token obtained directly, so prefs still hold none and the check
        // returns early.
        poller.checkNow().join()
        assertEquals(emptyList<String>(), posted())
        // Only those newer than the last check.
        val token = signIn()
        // This first signed-in check posts what the earlier reboot left and records its
        // created_at, so only the two later reboots count.
        poller.checkNow().join()
        manager.cancelAll()
        reboot(token, 1)
        reboot(token, 2)
        poller.checkNow().join()
        // Sorted, so the assertion does not depend on posting order.
        assertEquals(listOf("db-01", "web-01").map { "Server rebooting: $it is rebooting" }, posted().sorted())
        // A second start keeps the running loop; after stop a new one starts.
        val loop = poller.javaClass.getDeclaredField("loop").apply { isAccessible = true }
        poller.start()
        // The private loop field is read by reflection to compare Job identities across calls.
        val first = loop.get(poller)
        poller.start()
        assertSame(first, loop.get(poller))
        poller.stop()
        poller.start()
        // After stop clears the field, start launches a fresh Job.
        assertNotSame(first, loop.get(poller))
        // Stops the loop so it does not keep polling into later tests.
        poller.stop()
    }
}
