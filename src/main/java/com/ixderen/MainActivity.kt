/*
 * Hosts the vault screen and runs the sync connection flows: choosing a Google Drive folder and
 * granting library access, signing in to an Unraid WebDAV server, changing the device mode and
 * disconnecting. Each flow runs in lifecycleScope. Consent screens go through two activity result
 * launchers, and their callbacks pass the returned intent to FolderPickerConsent or
 * LibraryAccessConsent. pendingDriveFolderId and foregroundAuthorizationInProgress are shared by
 * requestLibraryAccess, syncConnectedProvider and the library-access callback, so a second
 * foreground access request is not started while one is running. New connections read the previous
 * configuration, save inside SyncScheduler.reconfigure, then request a sync with mergeFirst, and
 * every outcome is reported through the view model's message.
 */
package com.ixderen

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.ixderen.sync.DeviceSyncMode
import com.ixderen.sync.DriveAuthorizationOutcome
import com.ixderen.sync.GoogleDriveAuthorization
import com.ixderen.sync.GoogleDriveRestProvider
import com.ixderen.sync.SyncConfiguration
import com.ixderen.sync.SyncProviderType
import com.ixderen.sync.SyncScheduler
import com.ixderen.sync.UnraidCredentialStore
import com.ixderen.sync.WebDavSyncProvider
import com.ixderen.sync.requiresUnraidProviderReset
import com.ixderen.sync.shouldEnsureLibraryAccessInForeground
import com.ixderen.ui.VaultViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The cast throws if the running application object is not an IxdeRenApplication.
     */
    internal val appContainer: IxdeRenApplication
        get() = application as IxdeRenApplication

    /**
     * ViewModelLazy creates the view model on first read and returns the same instance on later
     * reads.
     */
    internal val viewModel: VaultViewModel by ViewModelLazy(
        VaultViewModel::class,
        DefaultViewModelStoreProvider(this),
        DefaultViewModelFactoryProvider(this),
        DefaultViewModelExtrasProvider(null, this),
    )

    // Builds the view model from the application's objects; every change it saves asks for a sync.
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = appContainer.let { app ->
            VaultViewModel.factory(app.repository, app.importCoordinator) { SyncScheduler.requestNow(app) }
        }

    // Both read the application context, so they are built on first use, after onCreate.
    internal val unraidCredentialStore by lazy { UnraidCredentialStore(this) }
    internal val driveAuthorization by lazy { GoogleDriveAuthorization(this) }

    // Set while a library-access consent for this folder is on screen.
    internal var pendingDriveFolderId: String? = null
    /**
     * Set while a foreground library-access request or its consent is under way;
     * syncConnectedProvider skips its own request while this is true.
     */
    internal var foregroundAuthorizationInProgress = false

    /**
     * A result without data is ignored. Otherwise the returned intent is handed to
     * FolderPickerConsent on lifecycleScope.
     */
    private val folderPickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val data = result.data ?: return@registerForActivityResult
            lifecycleScope.launch { FolderPickerConsent(this@MainActivity, data).perform() }
        }

    private val libraryAccessLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val data = result.data ?: return@registerForActivityResult
            // Without a pending folder id, the consent result is dropped, because there is no
            // folder to connect it to.
            val folderId = pendingDriveFolderId ?: return@registerForActivityResult
            lifecycleScope.launch { LibraryAccessConsent(this@MainActivity, data, folderId).perform() }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has already handed its intent on.
        if (savedInstanceState == null) viewModel.handleIntent(intent)
        // The configuration flow starts at null, so nothing is drawn until settings give their
        // first value.
        setContent {
            val configuration = appContainer.syncSettings.configuration
                .collectAsStateWithLifecycle(initialValue = null).value
            if (configuration != null) MainActivityContent(this, configuration).Content()
        }
    }

    /**
     * Unlike onCreate, every new intent is handed on, because a delivered intent is never a
     * replay.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored first so later reads of intent see the newest one, not the one the activity
        // started with.
        setIntent(intent)
        viewModel.handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Every return to the foreground runs the Drive access check and asks for an unforced
        // sync.
        syncConnectedProvider(force = false)
    }

    internal fun showMessage(message: String) = viewModel.showMessage(message)

    /**
     * First step of a Drive connection. A consent answer arrives through folderPickerLauncher. An
     * authorized outcome with a folder goes on to requestLibraryAccess, and one without a folder
     * only shows a message. A thrown error shows its message, or a default message when it has
     * none.
     */
    fun authorizeAndConnect() {
        lifecycleScope.launch {
            runCatching { driveAuthorization.selectFolder() }
                .onSuccess { outcome ->
                    when (outcome) {
                        is DriveAuthorizationOutcome.NeedsUserConsent ->
                            folderPickerLauncher.launch(IntentSenderRequest.Builder(outcome.pendingIntent).build())
                        is DriveAuthorizationOutcome.Authorized -> outcome.selectedFolderId
                            ?.let { folderId -> requestLibraryAccess(folderId, outcome.accessToken) }
                            ?: showMessage("No Google Drive folder was selected")
                    }
                }.onFailure { error ->
                    showMessage(error.message ?: "Google Drive authorization failed")
                }
        }
    }

    /**
     * A consent result leaves both pending fields set for the libraryAccessLauncher callback.
     * Immediate authorization clears them and completes the connection. Any throw, including a
     * refused picked item, clears them and shows a message.
     */
    internal suspend fun requestLibraryAccess(folderId: String, pickerAccessToken: String) {
        runCatching {
            // The picker's own token reads the chosen item, so a picked file is refused before the
            // wider read-only access is asked for.
            GoogleDriveRestProvider(folderId, RequestLibraryAccessBlock(pickerAccessToken)).folderDisplayName()
            // Set before the request, so the consent callback can find the folder and onStart does
            // not begin a second request meanwhile.
            pendingDriveFolderId = folderId
            foregroundAuthorizationInProgress = true
            driveAuthorization.authorizeLibraryAccess()
        }.onSuccess { outcome ->
            when (outcome) {
                is DriveAuthorizationOutcome.NeedsUserConsent ->
                    libraryAccessLauncher.launch(IntentSenderRequest.Builder(outcome.pendingIntent).build())
                is DriveAuthorizationOutcome.Authorized -> {
                    pendingDriveFolderId = null
                    foregroundAuthorizationInProgress = false
                    completeDriveConnection(folderId)
                }
            }
        }.onFailure { error ->
            pendingDriveFolderId = null
            foregroundAuthorizationInProgress = false
            showMessage(error.message ?: "Google Drive library authorization failed")
        }
    }

    /**
     * The folder name is read with the library token, so the connection fails here when library
     * access was not granted, before anything is saved.
     */
    internal suspend fun completeDriveConnection(folderId: String) {
        runCatching {
            val folderName = GoogleDriveRestProvider(folderId, driveAuthorization::accessTokenOrThrow)
                .folderDisplayName()
            // Read before reconfigure so the reset check compares against the old configuration.
            val previous = appContainer.syncSettings.current()
            SyncScheduler.reconfigure(this) { saveDriveConnection(previous, folderId, folderName) }
            // Reached only when reconfigure returned without throwing. A throw skips the sync and
            // goes to onFailure.
            SyncScheduler.requestNow(this, mergeFirst = true)
            folderName
        }.onSuccess { folderName ->
            showMessage("Connected to $folderName")
        }.onFailure { error ->
            showMessage(error.message ?: "Could not connect the Google Drive folder")
        }
    }

    /**
     * Returns at once; success or failure reaches the user only as a message from
     * runUnraidConnection.
     */
    fun connectUnraid(serverUrl: String, username: String, password: String, deviceMode: DeviceSyncMode) {
        lifecycleScope.launch { runUnraidConnection(serverUrl, username, password, deviceMode) }
    }

    fun changeDeviceMode(deviceMode: DeviceSyncMode) {
        // The mode change is applied inside reconfigure, like every other settings change in this
        // class.
        lifecycleScope.launch { SyncScheduler.reconfigure(this@MainActivity) { applyDeviceMode(deviceMode) } }
    }

    fun disconnectSync() {
        lifecycleScope.launch { SyncScheduler.reconfigure(this@MainActivity) { clearSyncConnection() } }
    }

    /**
     * A connected Drive folder first gets its library access confirmed while the app is in front,
     * so background syncs can get a token silently; force replaces a sync already queued.
     */
    fun syncConnectedProvider(force: Boolean) {
        lifecycleScope.launch {
            val configuration = appContainer.syncSettings.current()
            // The configuration is read once, so a change made during this coroutine does not
            // affect this run.
            if (!foregroundAuthorizationInProgress &&
                shouldEnsureLibraryAccessInForeground(configuration, pendingDriveFolderId)
            ) {
                foregroundAuthorizationInProgress = true
                // A failed request clears the flag, shows the error and returns without asking for
                // a sync.
                val outcome = runCatching { driveAuthorization.authorizeLibraryAccess() }.getOrElse { error ->
                    foregroundAuthorizationInProgress = false
                    showMessage(error.message ?: "Google Drive authorization failed")
                    return@launch
                }
                // The flag stays true here. Clearing it is left to the consent flow, so onStart
                // does not ask again while the consent is on screen.
                if (outcome is DriveAuthorizationOutcome.NeedsUserConsent) {
                    // The consent's answer reconnects the folder, which starts a sync.
                    pendingDriveFolderId = configuration.folderId
                    libraryAccessLauncher.launch(IntentSenderRequest.Builder(outcome.pendingIntent).build())
                    return@launch
                }
                // Authorized without consent: the flag is cleared and the code falls through to
                // the normal sync request.
                foregroundAuthorizationInProgress = false
            }
            // A disabled configuration never asks for a sync, even when force is true.
            if (configuration.enabled) SyncScheduler.requestNow(this@MainActivity, force = force)
        }
    }

    private suspend fun applyDeviceMode(deviceMode: DeviceSyncMode) {
        // Only family member devices drop Drive imports, before the new mode is saved.
        if (deviceMode == DeviceSyncMode.FAMILY_MEMBER) {
            appContainer.repository.clearDriveImports()
        }
        appContainer.syncSettings.setDeviceMode(deviceMode)
    }

    private suspend fun clearSyncConnection() {
        // Drive imports are cleared on every disconnect, whatever the device mode.
        appContainer.repository.clearDriveImports()
        // Order is imports, then settings, then stored credentials, so a throw part way leaves the
        // saved credentials in place.
        appContainer.syncSettings.disconnect()
        unraidCredentialStore.clear()
    }

    private suspend fun prepareUnraidConnection(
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
        // Same rule as applyDeviceMode: only family member devices drop Drive imports.
        if (deviceMode == DeviceSyncMode.FAMILY_MEMBER) {
            appContainer.repository.clearDriveImports()
        }
        // The credential store gets the username as typed, while the settings get it trimmed.
        unraidCredentialStore.save(username, password)
        appContainer.syncSettings.connectUnraid(
            serverUrl = normalizedUrl,
            username = username.trim(),
            deviceMode = deviceMode,
        )
    }

    private suspend fun runUnraidConnection(
        serverUrl: String,
        username: String,
        password: String,
        deviceMode: DeviceSyncMode
    ) {
        runCatching {
            // A throw from normalizing the URL also ends in onFailure, before the server is
            // contacted.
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
            // The mode travels with the summary so onSuccess can choose the message for that mode.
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

    private suspend fun saveDriveConnection(
        previous: SyncConfiguration,
        folderId: String,
        folderName: String,
    ) {
        // Reset only when the provider or folder changes; reconnecting the same Drive folder keeps
        // repository state.
        if (previous.provider != SyncProviderType.GOOGLE_DRIVE || previous.folderId != folderId) {
            appContainer.repository.prepareForSyncProviderChange()
        }
        // A Drive connection replaces any Unraid connection, so the saved Unraid credentials are
        // cleared.
        unraidCredentialStore.clear()
        appContainer.syncSettings.connectFolder(folderId = folderId, folderName = folderName)
    }
}
