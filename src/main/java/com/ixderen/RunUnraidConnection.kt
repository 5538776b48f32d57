package com.ixderen

import com.ixderen.sync.DeviceSyncMode
import com.ixderen.sync.SyncScheduler
import com.ixderen.sync.WebDavSyncProvider

private suspend fun MainActivity.runUnraidConnection(
    serverUrl: String,
    username: String,
    password: String,
    deviceMode: DeviceSyncMode
) {
    runCatching {
        val normalizedUrl = WebDavSyncProvider.normalizeWebDavBaseUrl(serverUrl)
        // The server is contacted first, so a failed sign-in reaches onFailure before any settings
        // or credentials change.
        val summary = WebDavSyncProvider(
            webDavBaseUrl = normalizedUrl,
            username = username,
            password = password,
        ).use { provider ->
            provider.connectionSummary(false)
        }

        // Read before reconfigure so the reset check compares against the old configuration.
        val previous = appContainer.syncSettings.current()
        SyncScheduler.reconfigure(this) {
            prepareUnraidConnection(
                previous = previous,
                normalizedUrl = normalizedUrl,
                username = username,
                deviceMode = deviceMode,
                password = password,
            )
        }
        // A sync with mergeFirst starts right after the new connection is saved.
        SyncScheduler.requestNow(this, mergeFirst = true)
        summary to deviceMode
    }.onSuccess { (summary, mode) ->
        showMessage(
            if (mode == DeviceSyncMode.FAMILY_MEMBER) {
                "Signed in to ${summary.serverName}. Finished family recipes will sync automatically."
            } else {
                "Signed in to ${summary.serverName}. Recipe files will scan in the background. You can also paste recipes or import Word and PDF files on this phone."
            },
        )
    }.onFailure { error ->
        showMessage(error.message ?: "Could not sign in to the Family Recipe Vault")
    }
}
