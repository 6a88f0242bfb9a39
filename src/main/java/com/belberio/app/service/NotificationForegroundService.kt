/*
 * Runs as a foreground service that calls NotificationHelper.checkNotifications at once and then
 * every INTERVAL_MS until it is destroyed. onCreate posts the ongoing notification and enters the
 * foreground before it starts the loop. onDestroy cancels the scope, which stops the loop. Other
 * code starts the service through start in the companion.
 */
package com.belberio.app.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.belberio.app.util.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps checking for server notifications while it lives, shown by an ongoing notification.
 */
class NotificationForegroundService : Service() {
    /**
     * The IO dispatcher keeps the checks off the main thread; the scope is cancelled only in
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService must call startForeground promptly, so the
        // notification is built and posted first in onCreate.
        val notification = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_SERVICE)
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentTitle("Server Manager")
            .setContentText("Checking for server notifications")
            .setOngoing(true)
            .build()
        // ServiceCompat ignores the type below API 29.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        scope.launch {
            while (isActive) {
                NotificationHelper.checkNotifications(this@NotificationForegroundService)
                delay(INTERVAL_MS)
            }
        }
    }

    /**
     * Sticky: if the system kills the service, it is recreated, and onCreate starts the loop
     * again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 1
        /**
         * 60 000 ms, which is one check a minute, timed from the end of the previous check because
         * the delay follows it.
         */
        const val INTERVAL_MS = 60_000L

        /**
         * Android 12+ refuses a start from the background (e.g. when the worker wakes the
         * process); the worker still covers that case, so the refusal is ignored.
         */
        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, NotificationForegroundService::class.java)
                )
            } catch (e: IllegalStateException) {
            }
        }
    }
}
