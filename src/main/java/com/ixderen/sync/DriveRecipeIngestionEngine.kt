package com.ixderen.sync

import android.content.Context
import com.ixderen.data.DriveImportRecord
import com.ixderen.data.DriveImportStatus
import com.ixderen.data.VaultRepository
import com.ixderen.importer.ImportCoordinator
import com.ixderen.importer.ImportDraft
import com.ixderen.importer.ImportResult
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Walks the connected folder for recipe documents and imports them. A document already handled at
 * the same revision is left alone, except a failed one, which is tried again after the new and
 * changed ones. Clean recipes are installed; one missing required fields, sharing an installed
 * recipe's title, or changed after its recipe was installed waits for review. A library that was
 * empty at start is filled in one run; otherwise a run handles at most MAX_DOCUMENTS_PER_SCAN
 * documents and counts the rest as remaining, so the worker comes back for them.
 */
class DriveRecipeIngestionEngine(
    private val context: Context,
    private val repository: VaultRepository,
    private val provider: SyncProvider,
    private val wasEmptyAtStart: Boolean,
) {
    private val importer = ImportCoordinator(context, repository)

    suspend fun scan(): DriveIngestionResult {
        val sources = provider.listRecipeSources()
        val pending = sources.map { it to repository.driveImport(it.fileId) }
            .filter { (source, record) -> record == null || !record.isAt(source) || isSameRevisionFailure(record, source) }
            // false sorts first, so documents that failed at this very revision come last.
            .sortedBy { (source, record) -> isSameRevisionFailure(record, source) }
        val limit = if (wasEmptyAtStart) pending.size else MAX_DOCUMENTS_PER_SCAN
        val outcomes = pending.take(limit).map { (source, record) -> ingest(source, record) }
        return DriveIngestionResult(
            discovered = sources.size,
            imported = outcomes.count { it == DriveImportStatus.INSTALLED },
            needsReview = outcomes.count { it == DriveImportStatus.NEEDS_REVIEW },
            failed = outcomes.count { it == DriveImportStatus.FAILED },
            duplicates = outcomes.count { it == DriveImportStatus.DUPLICATE },
            unchanged = sources.size - pending.size + outcomes.count { it == null },
            // Failures waiting for a retry are no new work, so they never keep the worker coming back.
            remaining = pending.drop(limit).count { (source, record) -> !isSameRevisionFailure(record, source) },
        )
    }

    /**
     * Downloads, imports and records one document; gives the status recorded, or null when only
     * its revision moved and its bytes are the ones already handled.
     */
    private suspend fun ingest(source: RemoteRecipeSource, previous: DriveImportRecord?): String? {
        var record = DriveImportRecord(
            remoteFileId = source.fileId, remoteVersion = source.version, remoteChecksum = source.checksum,
            displayName = source.name, mimeType = source.mimeType, localPath = previous?.localPath,
            recipeId = previous?.recipeId, status = DriveImportStatus.FAILED,
        )
        try {
            val payload = provider.downloadRecipeSource(source)
            val hash = sha256(payload.bytes)
            if (previous != null && previous.status != DriveImportStatus.FAILED && previous.sourceHash == hash) {
                repository.saveDriveImport(previous.copy(remoteVersion = source.version, remoteChecksum = source.checksum))
                return null
            }
            // The importer keeps its own copy of a readable document (the draft's staged source),
            // which the review dialog opens later; the download itself is dropped.
            val file = File.createTempFile("drive-", ".${payload.effectiveName.substringAfterLast('.', "")}", context.cacheDir)
            val result = try {
                file.writeBytes(payload.bytes)
                importer.fromDriveFile(file, payload.effectiveName, source.mimeType, source.fileId, provider.sourceUri(source))
            } finally {
                file.delete()
            }
            val staged = (result as? ImportResult.Ready)?.draft?.stagedSourcePath
            record = record.copy(displayName = payload.effectiveName, localPath = staged, sourceHash = hash)
            record = when (result) {
                is ImportResult.Failed -> record.copy(message = result.message)
                is ImportResult.ExactDuplicate -> record.copy(
                    status = DriveImportStatus.DUPLICATE, recipeId = result.existingRecipeId,
                    message = "Already installed as ${result.title}.",
                )
                is ImportResult.Ready -> reviewReason(result.draft, previous)
                    ?.let { record.copy(status = DriveImportStatus.NEEDS_REVIEW, message = it) }
                    ?: record.copy(status = DriveImportStatus.INSTALLED, recipeId = result.draft.recipe.id)
                        .also { importer.install(result.draft) }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (offline: IOException) {
            // A lost connection or a refused sign-in ends the whole sync, which comes back later.
            throw offline
        } catch (signIn: SyncAuthenticationRequiredException) {
            throw signIn
        } catch (error: Exception) {
            record = record.copy(message = error.message ?: "The recipe document could not be imported.")
        }
        repository.saveDriveImport(record)
        return record.status
    }

    /** Why a parsed document waits for the user, or null when it may be installed. */
    private suspend fun reviewReason(draft: ImportDraft, previous: DriveImportRecord?): String? {
        if (previous?.status == DriveImportStatus.INSTALLED && previous.recipeId?.let { repository.recipe(it) } != null) {
            return "The server file changed after installation."
        }
        val recipe = draft.recipe
        val missing = listOfNotNull(
            "title".takeIf { recipe.title.isBlank() },
            "servings".takeIf { recipe.baseServings.numerator <= 0 },
            "ingredients".takeIf { recipe.ingredients.isEmpty() },
            "steps".takeIf { recipe.instructions.isEmpty() },
        )
        val sameTitle = repository.sameTitle(recipe.title)
        return listOfNotNull(
            "Missing required fields: ${missing.joinToString()}.".takeIf { missing.isNotEmpty() },
            "Same title as an installed recipe: ${sameTitle.joinToString { it.title }}.".takeIf { sameTitle.isNotEmpty() },
        ).joinToString(" ").ifEmpty { null }
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        private const val MAX_DOCUMENTS_PER_SCAN = 25

        private fun DriveImportRecord.isAt(source: RemoteRecipeSource) =
            remoteVersion == source.version && remoteChecksum == source.checksum

        /** The document failed before at the revision the folder still holds. */
        fun isSameRevisionFailure(record: DriveImportRecord?, source: RemoteRecipeSource): Boolean =
            record != null && record.status == DriveImportStatus.FAILED && record.isAt(source)
    }
}
