/*
 * Creates the process-wide notification setup once and publishes itself through a static instance.
 * It creates the channels first, then schedules the background worker, then starts the foreground
 * service, and finally creates the poller that MainActivity starts and stops. It also supplies
 * WorkManager with a default configuration.
 */
package com.belberio.app

import android.app.Application
import androidx.work.Configuration
import com.belberio.app.service.NotificationForegroundService
import com.belberio.app.util.NotificationHelper
import com.belberio.app.util.NotificationPoller
import com.belberio.app.worker.NotificationWorker

class ServerManagerApp : Application(), Configuration.Provider {
    
    companion object {
        lateinit var instance: ServerManagerApp
            private set
    }
    
    /**
     * Null until onCreate runs, which is why callers use safe calls.
     */
    var notificationPoller: NotificationPoller? = null
        private set
    
    override fun onCreate() {
        super.onCreate()
        // Assigned before any other setup, so code reached from the calls below can read instance.
        // Reading it earlier throws UninitializedPropertyAccessException.
        instance = this
        
        // Create notification channels
        NotificationHelper.createChannels(this)
        
        // Schedule background notification worker
        NotificationWorker.schedule(this)
        
        // Start foreground notification service
        NotificationForegroundService.start(this)
        
        // Initialize in-process poller
        notificationPoller = NotificationPoller(this)
    }
    
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
