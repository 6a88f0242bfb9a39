/*
 * Hosts the app's Compose UI and ties app-wide work to this activity's lifecycle. On create it
 * shows the splash screen, turns on edge-to-edge drawing, asks for notification permission on
 * Android 13 and later, and starts an update check. It also registers an observer that runs the
 * application's shared poller while the activity is resumed and stops it on pause. The update
 * check reads the installed version, asks UpdateChecker, and shows a blocking or dismissible
 * dialog. Pressing Update Now in that dialog passes the APK URL to AppUpdater.
 */
package com.belberio.app

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.belberio.app.util.AppUpdater
import com.belberio.app.util.UpdateChecker
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash screen before super.onCreate()
        installSplashScreen()
        
        super.onCreate(savedInstanceState)
        
        // Enable edge-to-edge
        enableEdgeToEdge()
        
        // Request notification permission for Android 13+
        requestNotificationPermission()
        
        // Check for updates
        checkForUpdates()
        
        // Lifecycle-based polling: pause on background, resume on foreground
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Safe calls are needed because the poller is a nullable property of the
                    // application, so nothing runs if it has not been created.
                    ServerManagerApp.instance.notificationPoller?.start()
                    ServerManagerApp.instance.notificationPoller?.checkNow()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // Pairs with the start on resume, so this activity only keeps the poller
                    // running between ON_RESUME and ON_PAUSE.
                    ServerManagerApp.instance.notificationPoller?.stop()
                }
                else -> {}
            }
        })
        
        setContent {
            BelbeRioAppTheme {
                AppNavigation()
            }
        }
    }
    
    private fun requestNotificationPermission() {
        // Only needed for Android 13+ (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous: onCreate goes on to the update check and setContent
                // without waiting for the user's answer.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    1001
                )
            }
        }
    }
    
    private fun checkForUpdates() {
        // Falls back to "1.0.0" when versionName is null or the package lookup throws, so
        // UpdateChecker always gets a version string to compare.
        val currentVersion = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
        
        // lifecycleScope cancels this coroutine when the activity is destroyed. It resumes on the
        // main thread, which is where the AlertDialog builders below must run.
        lifecycleScope.launch {
            val updateChecker = UpdateChecker(currentVersion)
            val updateInfo = updateChecker.check()
            
            if (updateInfo.hasUpdate) {
                // forceUpdate is only consulted once hasUpdate is true; a forced flag without an
                // update shows nothing.
                if (updateInfo.forceUpdate) {
                    // Force update - dialog cannot be dismissed
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Update Required")
                        .setMessage("A new version (${updateInfo.version}) is required to continue.\n\n${updateInfo.releaseNotes}")
                        .setCancelable(false)
                        .setPositiveButton("Update Now") { _, _ ->
                            val appUpdater = AppUpdater(this@MainActivity)
                            // setCancelable(false) with no negative button means this click is the
                            // only way to leave the dialog.
                            appUpdater.downloadAndInstall(updateInfo.apkUrl)
                        }
                        .show()
                } else {
                    // Optional update - user can dismiss
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Update Available")
                        .setMessage("Version ${updateInfo.version} is now available.\n\n${updateInfo.releaseNotes}")
                        .setPositiveButton("Update Now") { _, _ ->
                            val appUpdater = AppUpdater(this@MainActivity)
                            // Both branches build a fresh AppUpdater bound to this activity at
                            // click time rather than holding one across the check.
                            appUpdater.downloadAndInstall(updateInfo.apkUrl)
                        }
                        .setNegativeButton("Later", null)
                        .show()
                }
            }
        }
    }
}
