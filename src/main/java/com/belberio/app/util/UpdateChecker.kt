/*
 * Fetches the latest release from the version endpoint on the IO dispatcher and compares it with
 * the installed version to build an UpdateInfo. Both versions are parsed into numeric triples and
 * ordered by the private Triple operator; failures yield an empty, no-update result.
 */
package com.belberio.app.util

import com.belberio.app.data.api.RetrofitClient
import com.belberio.app.data.model.ApiResponse
import com.belberio.app.data.model.AppVersionResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateChecker(private val currentVersion: String) {

    suspend fun check(): UpdateInfo = withContext(Dispatchers.IO) {
        try {
            val service = RetrofitClient.getUnauthenticatedService()
            val response = service.checkVersion()
            if (response.success && response.data != null) {
                val remote = parseVersion(response.data.version)
                val local = parseVersion(currentVersion)
                // Only a strictly newer remote version counts; equal versions, such as 1.2 and
                // 1.2.0, both parse to (1, 2, 0) and give false.
                val hasUpdate = remote > local
                UpdateInfo(
                    hasUpdate = hasUpdate,
                    version = response.data.version,
                    apkUrl = response.data.apk_url,
                    forceUpdate = response.data.force_update,
                    releaseNotes = response.data.release_notes
                )
            } else {
                UpdateInfo(false, "", "", false, "")
            }
        } catch (e: Exception) {
            UpdateInfo(false, "", "", false, "")
        }
    }

    private fun parseVersion(version: String): Triple<Int, Int, Int> {
        // Non-numeric segments are dropped and later ones shift left, so 1.beta.3 parses as (1, 3,
        // 0); missing parts default to 0.
        val parts = version.split(".").mapNotNull { it.toIntOrNull() }
        return Triple(
            parts.getOrElse(0) { 0 },
            parts.getOrElse(1) { 0 },
            parts.getOrElse(2) { 0 }
        )
    }

    private operator fun Triple<Int, Int, Int>.compareTo(other: Triple<Int, Int, Int>): Int {
        return when {
            first != other.first -> first.compareTo(other.first)
            second != other.second -> second.compareTo(other.second)
            else -> third.compareTo(other.third)
        }
    }
}
