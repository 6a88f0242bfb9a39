/*
 * Fetches a file from a given URL and hands it to the package installer through a FileProvider
 * content URI. downloadAndInstall owns the coroutine and the UI side, while download does the
 * blocking network and disk work on the IO dispatcher and returns the written file. Any failure
 * other than cancellation ends in a short toast.
 */
package com.belberio.app.util

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the APK into the cache directory and hands it to the system installer.
 */
class AppUpdater(private val activity: Activity) {

    fun downloadAndInstall(url: String) {
        // Uses the activity's lifecycle scope when it is a LifecycleOwner, so the work is
        // cancelled with it; otherwise a new main-thread scope is used.
        val scope = (activity as? LifecycleOwner)?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)
        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) { download(url) }
                val uri = FileProvider.getUriForFile(activity, AUTHORITY, file)
                activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing a
                // failure toast.
                if (e is CancellationException) throw e
                Toast.makeText(activity, "Download failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun download(url: String): File {
        // The name is fixed, so each download overwrites the previous file in the cache directory.
        val file = File(activity.cacheDir, "update.apk")
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        return file
    }

    companion object {
        private const val AUTHORITY = "com.belberio.app.fileprovider"
    }
}
