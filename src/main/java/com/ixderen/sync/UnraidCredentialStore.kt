package com.ixderen.sync

import android.content.Context

/**
 * Keeps the Unraid username and password in the app's private preferences, so SyncWorker can
 * sign in without asking again. Disconnecting clears both.
 */
class UnraidCredentialStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("unraid_credentials", Context.MODE_PRIVATE)

    data class Credentials(val username: String, val password: String)

    fun save(username: String, password: String) {
        prefs.edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).apply()
    }

    // Null until both values are stored.
    fun load(): Credentials? {
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        val password = prefs.getString(KEY_PASSWORD, null) ?: return null
        return Credentials(username, password)
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
    }
}
