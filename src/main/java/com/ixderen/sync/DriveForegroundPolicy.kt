/*
 * Decides whether to ensure library access in the foreground: only when Google Drive sync is
 * enabled, a folder is set and no folder is pending; blank IDs count as missing.
 */
package com.ixderen.sync

fun shouldEnsureLibraryAccessInForeground(
    configuration: SyncConfiguration,
    pendingDriveFolderId: String?,
): Boolean = configuration.enabled &&
    configuration.provider == SyncProviderType.GOOGLE_DRIVE &&
    !configuration.folderId.isNullOrBlank() &&
    pendingDriveFolderId.isNullOrBlank()
