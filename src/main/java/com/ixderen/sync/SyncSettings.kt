/*
 * Keeps the sync settings and the status of the last sync run in a Preferences DataStore, and
 * publishes them as a Flow of SyncConfiguration. Each write goes through store.edit, so the keys
 * that one suspend function changes are applied together in a single transaction. Reads map every
 * stored snapshot to a configuration and fill in defaults for absent keys. The connect methods
 * switch provider and wipe the earlier status, while disconnect keeps the connection details. The
 * record methods update the attempt time, success time, error and scan counts after a run.
 */
package com.ixderen.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.longPreferencesKey as longKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// One preferences file for the sync settings, shared by the app and SyncWorker.
internal val Context.vaultSyncDataStore: DataStore<Preferences> by preferencesDataStore(name = "vault_sync")

class SyncSettings(context: Context) {
    // The application context is used so the store is not tied to the lifetime of a shorter-lived
    // caller's context.
    private val store = context.applicationContext.vaultSyncDataStore

    // Every DataStore emission yields a new SyncConfiguration. valueOf throws on an unknown name,
    // so runCatching turns a stored "DROPBOX" or a missing key into GOOGLE_DRIVE. Missing counts
    // read as 0 and missing flags read as false.
    val configuration: Flow<SyncConfiguration> = store.data.map { prefs ->
        SyncConfiguration(
            enabled = prefs[Keys.enabled] ?: false,
            provider = prefs[Keys.provider]?.let { runCatching { SyncProviderType.valueOf(it) }.getOrNull() }
                ?: SyncProviderType.GOOGLE_DRIVE,
            deviceMode = parseDeviceSyncMode(prefs[Keys.deviceMode]),
            folderId = prefs[Keys.folderId],
            folderName = prefs[Keys.folderName],
            serverUrl = prefs[Keys.serverUrl],
            serverUsername = prefs[Keys.serverUsername],
            readOnly = prefs[Keys.readOnly] ?: false,
            lastSuccessfulSyncEpochMillis = prefs[Keys.lastSuccess],
            lastAttemptEpochMillis = prefs[Keys.lastAttempt],
            lastError = prefs[Keys.lastError],
            lastScanDiscovered = prefs[Keys.lastScanDiscovered] ?: 0,
            lastScanImported = prefs[Keys.lastScanImported] ?: 0,
            lastScanNeedsReview = prefs[Keys.lastScanNeedsReview] ?: 0,
            lastScanFailed = prefs[Keys.lastScanFailed] ?: 0,
            lastScanDuplicates = prefs[Keys.lastScanDuplicates] ?: 0,
            lastScanRemaining = prefs[Keys.lastScanRemaining] ?: 0,
        )
    }

    // Suspends until the first snapshot is loaded, then stops collecting, so later edits are not
    // seen.
    suspend fun current(): SyncConfiguration = configuration.first()

    suspend fun connectFolder(
        folderId: String,
        folderName: String?,
    ) {
        // Throws IllegalArgumentException before any edit, so a blank ID leaves the stored
        // settings unchanged.
        require(folderId.isNotBlank()) { "A Google Drive folder ID is required" }
        store.edit { prefs ->
            prefs[Keys.enabled] = true
            // Stored as the enum name so that valueOf in configuration parses it back.
            prefs[Keys.provider] = "GOOGLE_DRIVE"
            prefs[Keys.folderId] = folderId
            // A null or blank name is removed rather than stored, so configuration reports null
            // instead of an empty string.
            if (folderName.isNullOrBlank()) {
                prefs.remove(Keys.folderName)
            } else {
                prefs[Keys.folderName] = folderName
            }
            // Only the Unraid connection fields are cleared here; a previously stored device mode
            // is kept.
            prefs.remove(Keys.serverUrl)
            prefs.remove(Keys.serverUsername)
            prefs.remove(Keys.readOnly)
            // Timestamps, error and scan counts from the earlier connection are dropped, so the
            // status starts empty for the new folder.
            prefs.remove(Keys.lastSuccess)
            prefs.remove(Keys.lastAttempt)
            prefs.remove(Keys.lastError)
            prefs.remove(Keys.lastScanDiscovered)
            prefs.remove(Keys.lastScanImported)
            prefs.remove(Keys.lastScanNeedsReview)
            prefs.remove(Keys.lastScanFailed)
            prefs.remove(Keys.lastScanDuplicates)
            prefs.remove(Keys.lastScanRemaining)
        }
    }

    suspend fun connectUnraid(
        serverUrl: String,
        username: String,
        deviceMode: DeviceSyncMode = DeviceSyncMode.COOKBOOK_MANAGER,
    ) {
        // Both checks run before the edit, so a failure on either one writes nothing.
        require(serverUrl.isNotBlank()) { "An Unraid server address is required" }
        require(username.isNotBlank()) { "An Unraid username is required" }
        store.edit { prefs ->
            prefs[Keys.enabled] = true
            prefs[Keys.provider] = "UNRAID_WEBDAV"
            prefs[Keys.deviceMode] = deviceMode.name
            prefs[Keys.serverUrl] = serverUrl
            prefs[Keys.serverUsername] = username
            // A fixed display name is used, and the Drive folder ID is removed in the same
            // transaction.
            prefs[Keys.folderName] = "Unraid Recipe Vault"
            prefs.remove(Keys.folderId)
            prefs.remove(Keys.readOnly)
            prefs.remove(Keys.lastSuccess)
            prefs.remove(Keys.lastAttempt)
            prefs.remove(Keys.lastError)
            prefs.remove(Keys.lastScanDiscovered)
            prefs.remove(Keys.lastScanImported)
            prefs.remove(Keys.lastScanNeedsReview)
            prefs.remove(Keys.lastScanFailed)
            prefs.remove(Keys.lastScanDuplicates)
            prefs.remove(Keys.lastScanRemaining)
        }
    }

    // Sets enabled to false and clears the status fields, but keeps provider, folder, server and
    // device mode values in the store.
    suspend fun disconnect() {
        store.edit { prefs ->
            prefs[Keys.enabled] = false
            prefs.remove(Keys.readOnly)
            prefs.remove(Keys.lastError)
            prefs.remove(Keys.lastSuccess)
            prefs.remove(Keys.lastAttempt)
            prefs.remove(Keys.lastScanDiscovered)
            prefs.remove(Keys.lastScanImported)
            prefs.remove(Keys.lastScanNeedsReview)
            prefs.remove(Keys.lastScanFailed)
            prefs.remove(Keys.lastScanDuplicates)
            prefs.remove(Keys.lastScanRemaining)
        }
    }

    // Changes only this flag; the timestamps and counts stay as they are.
    suspend fun setReadOnly(value: Boolean) {
        store.edit { prefs -> prefs[Keys.readOnly] = value }
    }

    // The device mode and the last scan counts change together. Attempt, success and error values
    // are left untouched.
    suspend fun setDeviceMode(value: DeviceSyncMode) {
        store.edit { prefs ->
            prefs[Keys.deviceMode] = value.name
            prefs.remove(Keys.lastScanDiscovered)
            prefs.remove(Keys.lastScanImported)
            prefs.remove(Keys.lastScanNeedsReview)
            prefs.remove(Keys.lastScanFailed)
            prefs.remove(Keys.lastScanDuplicates)
            prefs.remove(Keys.lastScanRemaining)
        }
    }

    // Updates only the attempt time, so a stored error and success time stay visible until a later
    // record call replaces them.
    suspend fun recordAttempt(now: Long = System.currentTimeMillis()) {
        store.edit { prefs -> prefs[Keys.lastAttempt] = now }
    }

    // Both timestamps get the same value and the error is cleared. Because readOnly follows a
    // defaulted parameter, callers that rely on the default now must pass readOnly by name.
    suspend fun recordSuccess(
        now: Long = System.currentTimeMillis(),
        readOnly: Boolean,
    ) {
        store.edit { prefs ->
            prefs[Keys.lastAttempt] = now
            prefs[Keys.lastSuccess] = now
            prefs[Keys.readOnly] = readOnly
            prefs.remove(Keys.lastError)
        }
    }

    // All six counts are overwritten together, so they always describe a single scan. No
    // timestamps are touched.
    suspend fun recordScan(result: DriveIngestionResult) {
        store.edit { prefs ->
            prefs[Keys.lastScanDiscovered] = result.discovered
            prefs[Keys.lastScanImported] = result.imported
            prefs[Keys.lastScanNeedsReview] = result.needsReview
            prefs[Keys.lastScanFailed] = result.failed
            prefs[Keys.lastScanDuplicates] = result.duplicates
            prefs[Keys.lastScanRemaining] = result.remaining
        }
    }

    // An 800-character message is stored as its first 500 characters. lastSuccess is left
    // unchanged, so the last good run time survives a failure.
    suspend fun recordError(
        message: String,
        now: Long = System.currentTimeMillis(),
    ) {
        store.edit { prefs ->
            prefs[Keys.lastAttempt] = now
            prefs[Keys.lastError] = message.take(500)
        }
    }

    // These key strings are the names on disk. Renaming one makes earlier stored values
    // unreadable, and configuration then falls back to its defaults.
    private object Keys {
        val enabled = booleanKey("enabled")
        val provider = stringKey("provider")
        val deviceMode = stringKey("device_mode")
        val folderId = stringKey("folder_id")
        val folderName = stringKey("folder_name")
        val serverUrl = stringKey("server_url")
        val serverUsername = stringKey("server_username")
        val readOnly = booleanKey("read_only")
        val lastSuccess = longKey("last_success_epoch_millis")
        val lastAttempt = longKey("last_attempt_epoch_millis")
        val lastError = stringKey("last_error")
        val lastScanDiscovered = intKey("last_scan_discovered")
        val lastScanImported = intKey("last_scan_imported")
        val lastScanNeedsReview = intKey("last_scan_needs_review")
        val lastScanFailed = intKey("last_scan_failed")
        val lastScanDuplicates = intKey("last_scan_duplicates")
        val lastScanRemaining = intKey("last_scan_remaining")
    }
}
