package com.ixderen

import com.ixderen.sync.DeviceSyncMode

private suspend fun MainActivity.applyDeviceMode(deviceMode: DeviceSyncMode) {
    // Only family member devices drop Drive imports, before the new mode is saved.
    if (deviceMode == DeviceSyncMode.FAMILY_MEMBER) {
        appContainer.repository.clearDriveImports()
    }
    appContainer.syncSettings.setDeviceMode(deviceMode)
}
