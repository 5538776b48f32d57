package com.ixderen

import com.ixderen.sync.DeviceSyncMode
import com.ixderen.sync.SyncConfiguration
import com.ixderen.sync.requiresUnraidProviderReset

private suspend fun MainActivity.prepareUnraidConnection(
    previous: SyncConfiguration,
    normalizedUrl: String,
    username: String,
    deviceMode: DeviceSyncMode,
    password: String,
) {
    // Reset happens before new credentials and settings are saved, and only when the URL and
    // username check calls for it.
    if (previous.requiresUnraidProviderReset(normalizedUrl, username)) {
        appContainer.repository.prepareForSyncProviderChange()
    }
    if (deviceMode == DeviceSyncMode.FAMILY_MEMBER) {
        appContainer.repository.clearDriveImports()
    }
    unraidCredentialStore.save(username, password)
    appContainer.syncSettings.connectUnraid(
        webDavUrl = normalizedUrl,
        username = username.trim(),
        deviceMode = deviceMode,
    )
}
