package com.ixderen

import com.ixderen.sync.SyncConfiguration
import com.ixderen.sync.SyncProviderType

private suspend fun MainActivity.saveDriveConnection(
    previous: SyncConfiguration,
    folderId: String,
    folderName: String,
) {
    // Reset only when the provider or folder changes; reconnecting the same Drive folder keeps
    // repository state.
    if (previous.provider != SyncProviderType.GOOGLE_DRIVE || previous.folderId != folderId) {
        appContainer.repository.prepareForSyncProviderChange()
    }
    unraidCredentialStore.clear()
    appContainer.syncSettings.connectFolder(folderId = folderId, folderName = folderName)
}
