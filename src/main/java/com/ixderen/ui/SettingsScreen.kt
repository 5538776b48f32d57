package com.ixderen.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.ixderen.sync.DeviceSyncMode
import com.ixderen.sync.SyncConfiguration

@Composable
internal fun SettingsScreen(
    contentPadding: PaddingValues,
    syncConfiguration: SyncConfiguration,
    driveReviewSummary: DriveReviewSummary,
    onConnectDrive: () -> Unit,
    onConnectUnraid: (String, String, String, DeviceSyncMode) -> Unit,
    onChangeDeviceMode: (DeviceSyncMode) -> Unit,
    onDisconnect: () -> Unit,
    onSyncNow: () -> Unit,
    onReviewDriveImports: () -> Unit,
) {
    throw NotImplementedError("Settings screen: issue: Unraid sync")
}
