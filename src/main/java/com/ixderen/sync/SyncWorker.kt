/*
 * Runs one background sync pass while holding a shared mutex. It reads the sync settings and
 * builds either a WebDAV or a Google Drive provider. It synchronizes the local vault database with
 * that provider and may scan the remote for recipe sources to import, followed by a second sync
 * pass. Each outcome is written to SyncSettings and returned to WorkManager as a Result, with
 * counts in output Data under the companion keys. Network and remote-change errors ask for a
 * retry, while authorization, permission, protocol and unexpected errors fail with a message and
 * an auth-required flag.
 */
package com.ixderen.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.ixderen.data.VaultDatabase
import com.ixderen.data.VaultRepository
import com.ixderen.sync.SyncScheduler.syncExecutionMutex
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

class SyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    /**
     * Holding syncExecutionMutex means this run cannot overlap any other code in this process that
     * locks the same SyncScheduler mutex.
     */
    override suspend fun doWork(): Result = syncExecutionMutex.withLock { performSync() }

    private suspend fun performSync(): Result {
        val settings = SyncSettings(applicationContext)
        val config = settings.current()
        // A disabled sync returns success before recordAttempt, so it leaves nothing in settings
        // and is not retried.
        if (!config.enabled) return Result.success()
        // The attempt is recorded before the provider is built. The early configuration failures
        // below return before the try block, so they never call recordError.
        settings.recordAttempt()
        val provider = when (config.provider) {
            SyncProviderType.UNRAID_WEBDAV -> {
                val serverUrl = config.serverUrl
                    ?: return Result.failure(errorData(IllegalStateException("The Unraid server address is missing")))
                // Missing stored credentials fail with authRequired set to true, so whoever reads
                // the result can tell that a new sign-in is needed rather than a retry.
                val credentials = UnraidCredentialStore(applicationContext).load()
                    ?: return Result.failure(
                        errorData(
                            SyncAuthenticationRequiredException("Sign in to Family Recipe Vault again to restore the password"),
                            authRequired = true,
                        ),
                    )
                WebDavSyncProvider(serverUrl, credentials.username, credentials.password)
            }

            SyncProviderType.GOOGLE_DRIVE -> {
                val folderId = config.folderId
                    ?: return Result.failure(errorData(IllegalStateException("The Google Drive folder is missing")))
                val authorization = GoogleDriveAuthorization(applicationContext)
                // The token is fetched on the first provider request and cached in this variable,
                // so later requests reuse it. Anything accessTokenOrThrow throws reaches the catch
                // clauses below.
                var accessToken: String? = null
                GoogleDriveRestProvider(folderId) {
                    accessToken ?: authorization.accessTokenOrThrow().also { accessToken = it }
                }
            }
        }
        return try {
            // Declared outside the use block because use returns only the combined sync result,
            // and the scan summary is needed after the provider is closed.
            var ingestion: DriveIngestionResult? = null
            // use closes the provider when the block ends, whether it returns normally or throws.
            val result = provider.use { activeProvider ->
                val database = VaultDatabase.get(applicationContext)
                // Checked before the first synchronize, so it reflects the local vault before
                // anything was pulled.
                val wasEmptyAtStart = database.dao().allRecipes().isEmpty()
                val engine = VaultSyncEngine(
                    dao = database.dao(),
                    provider = activeProvider,
                    attachmentDirectory = applicationContext.filesDir.resolve("synced-attachments"),
                )
                val initialSync = engine.synchronize()
                // Settings are read again here instead of using config, so a value stored since
                // this run began is honored.
                if (settings.current().shouldScanRecipeSources()) {
                    ingestion = DriveRecipeIngestionEngine(
                        context = applicationContext,
                        repository = VaultRepository(database.dao()),
                        provider = activeProvider,
                        wasEmptyAtStart = wasEmptyAtStart || config.provider == SyncProviderType.UNRAID_WEBDAV,
                    ).scan()
                }
                // Push recipes imported by the scan in a second pass.
                val followUpSync = if (ingestion?.imported ?: 0 > 0 && !initialSync.readOnly) {
                    engine.synchronize()
                } else {
                    // A zero result keeps the first pass's readOnly flag, so the totals below
                    // equal the first pass alone.
                    VaultSyncResult(0, 0, 0, readOnly = initialSync.readOnly)
                }
                // Counts from both passes are added. For example, 3 pulled and 1 pushed in the
                // first pass plus 0 pulled and 2 pushed in the second give pulled 3 and pushed 3.
                // readOnly comes from the first pass only.
                VaultSyncResult(
                    pulled = initialSync.pulled + followUpSync.pulled,
                    pushed = initialSync.pushed + followUpSync.pushed,
                    conflicts = initialSync.conflicts + followUpSync.conflicts,
                    readOnly = initialSync.readOnly,
                )
            }
            val scanSummary = ingestion
            // The scan summary is stored before the success record.
            if (scanSummary != null) settings.recordScan(scanSummary)
            settings.recordSuccess(readOnly = result.readOnly)
            val output = Data.Builder()
                .putInt(KEY_PULLED, result.pulled)
                .putInt(KEY_PUSHED, result.pushed)
                .putInt(KEY_CONFLICTS, result.conflicts)
                .putBoolean(KEY_READ_ONLY, result.readOnly)
            if (scanSummary != null) {
                output.putInt(KEY_SCAN_DISCOVERED, scanSummary.discovered)
                    .putInt(KEY_SCAN_IMPORTED, scanSummary.imported)
                    .putInt(KEY_SCAN_NEEDS_REVIEW, scanSummary.needsReview)
                    .putInt(KEY_SCAN_FAILED, scanSummary.failed)
                    .putInt(KEY_SCAN_DUPLICATES, scanSummary.duplicates)
                    .putInt(KEY_SCAN_REMAINING, scanSummary.remaining)
            }
            val workData = output.build()
            if (scanSummary?.remaining ?: 0 > 0) Result.retry() else Result.success(workData)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that the generic Exception clause below does not record
            // it as a sync error.
            throw cancelled
        } catch (authenticationError: SyncAuthenticationRequiredException) {
            settings.recordError(authenticationError.message ?: "Synchronization authorization is required")
            Result.failure(errorData(authenticationError, authRequired = true))
        } catch (permissionError: SyncPermissionException) {
            settings.recordError(permissionError.message ?: "Synchronization permission denied")
            Result.failure(errorData(permissionError))
        } catch (protocolError: SyncProtocolException) {
            settings.recordError(protocolError.message ?: "Invalid vault data")
            Result.failure(errorData(protocolError))
        } catch (changed: RemoteChangedException) {
            settings.recordError(changed.message ?: "A remote file changed during sync")
            Result.retry()
        } catch (networkError: IOException) {
            settings.recordError(networkError.message ?: "Network error while syncing")
            Result.retry()
        } catch (error: Exception) {
            settings.recordError(error.message ?: "Unexpected sync failure")
            Result.failure(errorData(error))
        }
    }

    /**
     * The message is cut to at most 500 characters, and a null message is stored as null.
     */
    private fun errorData(error: Throwable, authRequired: Boolean = false) = workDataOf(
        KEY_ERROR to error.message?.take(500),
        KEY_AUTH_REQUIRED to authRequired,
    )

    companion object {
        const val KEY_PULLED = "pulled"
        const val KEY_PUSHED = "pushed"
        const val KEY_CONFLICTS = "conflicts"
        const val KEY_READ_ONLY = "read_only"
        const val KEY_SCAN_DISCOVERED = "scan_discovered"
        const val KEY_SCAN_IMPORTED = "scan_imported"
        const val KEY_SCAN_NEEDS_REVIEW = "scan_needs_review"
        const val KEY_SCAN_FAILED = "scan_failed"
        const val KEY_SCAN_DUPLICATES = "scan_duplicates"
        const val KEY_SCAN_REMAINING = "scan_remaining"
        const val KEY_ERROR = "error"
        const val KEY_AUTH_REQUIRED = "auth_required"
    }
}
