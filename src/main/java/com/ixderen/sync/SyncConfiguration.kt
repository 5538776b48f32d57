package com.ixderen.sync

/**
 * Defaults describe sync switched off, using Google Drive in cookbook-manager mode. Timestamps are
 * epoch milliseconds and stay null until set. Every scan counter starts at zero.
 */
data class SyncConfiguration(
    val enabled: Boolean = false,
    val provider: SyncProviderType = SyncProviderType.GOOGLE_DRIVE,
    val deviceMode: DeviceSyncMode = DeviceSyncMode.COOKBOOK_MANAGER,
    val folderId: String? = null,
    val folderName: String? = null,
    val serverUrl: String? = null,
    val serverUsername: String? = null,
    val readOnly: Boolean = false,
    val lastSuccessfulSyncEpochMillis: Long? = null,
    val lastAttemptEpochMillis: Long? = null,
    val lastError: String? = null,
    val lastScanDiscovered: Int = 0,
    val lastScanImported: Int = 0,
    val lastScanNeedsReview: Int = 0,
    val lastScanFailed: Int = 0,
    val lastScanDuplicates: Int = 0,
    val lastScanRemaining: Int = 0,
)

/**
 * True unless this configuration already syncs with the same Unraid server and username, so
 * signing in again to the same server keeps the local sync state.
 */
fun SyncConfiguration.requiresUnraidProviderReset(normalizedUrl: String, username: String): Boolean =
    provider != SyncProviderType.UNRAID_WEBDAV ||
        serverUrl != normalizedUrl ||
        serverUsername != username.trim()

/**
 * Only a cookbook manager's device scans the connected folder for recipe documents.
 */
fun SyncConfiguration.shouldScanRecipeSources(): Boolean =
    enabled && deviceMode == DeviceSyncMode.COOKBOOK_MANAGER
