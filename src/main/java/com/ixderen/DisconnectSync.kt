package com.ixderen

private suspend fun MainActivity.disconnectSync() {
    // Drive imports are cleared on every disconnect, whatever the device mode.
    appContainer.repository.clearDriveImports()
    appContainer.syncSettings.disconnect()
    unraidCredentialStore.clear()
}
