/*
 * Keeps the signed-in user's session and a few app settings in the shared DataStore preferences
 * file. Values come out in two ways. The Flow properties emit again whenever the store changes.
 * The suspend getters read one current snapshot and return. Every write goes through DataStore's
 * edit, so each save applies its keys together. Missing keys read as an empty string, 0 or 0L,
 * never null.
 */
package com.belberio.app.util

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one preferences store; PreferencesManager reads and writes it. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class PreferencesManager(private val context: Context) {

    // These flows emit on every change to the store, not only when their own key changes. An
    // absent key yields an empty string, or 0 for userId.
    val token: Flow<String> = context.dataStore.data.map { it[KEY_TOKEN] ?: "" }
    val username: Flow<String> = context.dataStore.data.map { it[KEY_USERNAME] ?: "" }
    val email: Flow<String> = context.dataStore.data.map { it[KEY_EMAIL] ?: "" }
    val role: Flow<String> = context.dataStore.data.map { it[KEY_ROLE] ?: "" }
    val userId: Flow<Int> = context.dataStore.data.map { it[KEY_USER_ID] ?: 0 }

    // Writes only the token and username. Any user id, email and role stored by an earlier
    // saveUserData stay as they were.
    suspend fun saveCredentials(token: String, username: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_USERNAME] = username
        }
    }

    suspend fun saveUserData(
        token: String, id: Int, username: String, email: String, role: String
    ) {
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_USER_ID] = id
            prefs[KEY_USERNAME] = username
            prefs[KEY_EMAIL] = email
            prefs[KEY_ROLE] = role
        }
    }

    suspend fun saveProfile(email: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_EMAIL] = email
        }
    }

    // Reads the first snapshot and stops collecting, so the caller gets the value current at that
    // moment.
    suspend fun getToken(): String = context.dataStore.data.first()[KEY_TOKEN] ?: ""
    suspend fun getUsername(): String = context.dataStore.data.first()[KEY_USERNAME] ?: ""
    suspend fun getEmail(): String = context.dataStore.data.first()[KEY_EMAIL] ?: ""

    suspend fun getLastNotificationCheck(): Long =
        context.dataStore.data.first()[KEY_LAST_NOTIFICATION_CHECK] ?: 0L

    suspend fun setLastNotificationCheck(time: Long) {
        context.dataStore.edit { prefs ->
            prefs[KEY_LAST_NOTIFICATION_CHECK] = time
        }
    }

    suspend fun saveFcmToken(token: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_FCM_TOKEN] = token
        }
    }

    suspend fun getFcmToken(): String = context.dataStore.data.first()[KEY_FCM_TOKEN] ?: ""
    // Removes every key, including the FCM token and the last notification check, not just the
    // session values.
    suspend fun clear() {
        context.dataStore.edit { it.clear() }
    }

    companion object {
        /**
         * These strings are the names stored on disk. Renaming one leaves the existing value under
         * the old name, where it is no longer read.
         */
        private val KEY_TOKEN = stringPreferencesKey("api_token")
        private val KEY_USERNAME = stringPreferencesKey("username")
        private val KEY_EMAIL = stringPreferencesKey("email")
        private val KEY_ROLE = stringPreferencesKey("role")
        private val KEY_USER_ID = intPreferencesKey("user_id")
        private val KEY_FCM_TOKEN = stringPreferencesKey("fcm_token")

        private val KEY_LAST_NOTIFICATION_CHECK =
            longPreferencesKey("last_notification_check")
    }
}
