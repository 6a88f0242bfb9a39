package com.belberio.app.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * In-process polling while the app is in the foreground; MainActivity calls start, stop and
 * checkNow from the main thread.
 */
class NotificationPoller(context: Context) {
    private val context = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    /**
     * No-op while a loop is running. The first check comes after one interval; checkNow covers
     * the immediate one.
     */
    fun start() {
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (isActive) {
                delay(INTERVAL_MS)
                NotificationHelper.checkNotifications(context)
            }
        }
    }

    fun stop() {
        loop?.cancel()
        loop = null
    }

    fun checkNow(): Job = scope.launch { NotificationHelper.checkNotifications(context) }

    companion object {
        const val INTERVAL_MS = 30_000L
    }
}
