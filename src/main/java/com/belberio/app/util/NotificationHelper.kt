package com.belberio.app.util

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.belberio.app.data.api.RetrofitClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NotificationHelper {
    const val CHANNEL_SERVER = "server_notifications"
    const val CHANNEL_SERVICE = "notification_service"

    /**
     * Serialises checks from the poller, the worker and the service, so none posts twice.
     */
    private val checkLock = Mutex()

    fun createChannels(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannelsCompat(listOf(
            NotificationChannelCompat.Builder(CHANNEL_SERVER, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Server notifications").build(),
            NotificationChannelCompat.Builder(CHANNEL_SERVICE, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Background checks").build()
        ))
    }

    /**
     * Without POST_NOTIFICATIONS granted (API 33+) the platform drops it silently.
     */
    fun show(context: Context, id: Int, title: String, text: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_SERVER)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /**
     * Posts the server notifications created after the last check and records the newest
     * created_at. Does nothing without a token; a failed request is left for the next check.
     */
    suspend fun checkNotifications(context: Context): Unit = checkLock.withLock {
        val prefs = PreferencesManager(context)
        if (!RetrofitClient.isConfigured()) {
            // The worker and the service may run without the activity having set the token.
            val token = prefs.getToken()
            if (token.isBlank()) return@withLock
            RetrofitClient.setToken(token)
        }
        val response = try {
            RetrofitClient.getApiService().getNotifications()
        } catch (e: Exception) {
            return@withLock
        }
        if (!response.success) return@withLock
        val last = prefs.getLastNotificationCheck()
        val fresh = response.data.filter { it.created_at > last }
        fresh.forEach { show(context, it.id, it.title, it.message) }
        fresh.maxOfOrNull { it.created_at }?.let { prefs.setLastNotificationCheck(it) }
    }
}
