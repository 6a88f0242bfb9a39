package com.belberio.app.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.belberio.app.util.NotificationHelper
import java.util.concurrent.TimeUnit

/**
 * Background check while the app is not running; a failed check waits for the next period.
 */
class NotificationWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        NotificationHelper.checkNotifications(applicationContext)
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "notification_check"

        /**
         * KEEP leaves an already scheduled period untouched on every app start.
         */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<NotificationWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
