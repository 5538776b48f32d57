/*
 * Turns pasted text, picked documents and downloaded Drive files into recipe drafts, and saves
 * approved drafts to the repository. File sources are first staged: they are copied into the app's
 * sources folder under their SHA-256 name while being hashed and size-checked, and that hash is
 * then looked up to catch exact duplicates early. Remaining files go through parseStaged, which
 * picks the Word, PDF or plain-text reader by extension and hands the text to RecipeTextParser. A
 * failure deletes a staged copy only when this call created it; other errors become Failed
 * results, and cancellation is rethrown.
 */
package com.ixderen.importer

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.ixderen.data.VaultRepository
import com.ixderen.domain.Recipe
import com.ixderen.domain.SourceType
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImportCoordinator(
    private val context: Context,
    private val repository: VaultRepository,
) {
    /**
     * Both extractors are built once per coordinator and reused by every parseStaged call.
     */
    private val docxExtractor = DocxExtractor(context)
    private val pdfExtractor = PdfExtractor(context)

    /**
     * Blank text fails before any hashing; otherwise the UTF-8 bytes are hashed, so pasting the
     * same text again gives ExactDuplicate instead of a second draft.
     */
    suspend fun fromPastedText(text: String): ImportResult {
        if (text.isBlank()) {
            return ImportResult.Failed("Pasted recipe", "Paste a complete recipe first.")
        }
        val hash = sha256(text.toByteArray())
        repository.duplicateByHash(hash)?.let {
            return ImportResult.ExactDuplicate(it.id, it.title)
        }
        val draft = RecipeTextParser.parse(
            text = text,
            sourceType = SourceType.PASTED_TEXT,
            displayTitle = "Pasted recipe",
            sourceHash = hash,
        )
        return ImportResult.Ready(draft)
    }

    suspend fun fromUri(
        uri: Uri,
        onProgress: (ExtractionProgress) -> Unit = {},
    ): ImportResult = withContext(Dispatchers.IO) {
        // The name is looked up before the try, so an exception from the name query propagates to
        // the caller instead of becoming a Failed result.
        val displayName = displayName(uri)
        // These are declared outside the try so both catch blocks can see them; created stays
        // false for a reused copy, which an earlier import may still point to.
        var stagedForFailureCleanup: File? = null
        var createdForFailureCleanup = false
        try {
            // The extension comes from the display name, e.g. Stew.DOCX gives docx; a name with no
            // dot gives an empty string and is rejected.
            val extension = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            if (extension !in setOf("docx", "pdf")) {
                throw IllegalArgumentException("Only Word (.docx) and PDF files are supported.")
            }
            // This check is skipped when the provider reports no size; stage enforces the same
            // limit while copying.
            contentSize(uri)?.let { size ->
                if (size > MAX_SOURCE_BYTES) {
                    throw IllegalArgumentException("Files must be 25 MB or smaller.")
                }
            }
            val staged = stage(uri, extension)
            stagedForFailureCleanup = staged.file
            createdForFailureCleanup = staged.created
            // Duplicates are looked up by the hash of the copied bytes, not by the name, so a
            // renamed copy of an already imported file is still caught.
            repository.duplicateByHash(staged.hash)?.let {
                return@withContext ImportResult.ExactDuplicate(it.id, it.title)
            }

            val sourceType = if (extension == "docx") SourceType.DOCX else SourceType.PDF
            parseStaged(
                staged = staged,
                displayName = displayName,
                sourceType = sourceType,
                originalUri = uri.toString(),
                onProgress = onProgress,
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown after cleanup so the coroutine still ends as cancelled
            // rather than returning Failed.
            if (createdForFailureCleanup) stagedForFailureCleanup?.delete()
            throw cancelled
        } catch (failure: Throwable) {
            if (createdForFailureCleanup) stagedForFailureCleanup?.delete()
            // Any other error, including those thrown by the extractors or the parser, becomes
            // Failed and carries its message to the user.
            ImportResult.Failed(displayName, failure.message ?: "The file could not be imported.")
        }
    }

    /**
     * Follows the same flow as fromUri for a file already on disk, but also accepts txt and md,
     * checks the size from the file length up front, and records the Drive file id on the draft.
     */
    suspend fun fromDriveFile(
        file: File,
        displayName: String,
        sourceMimeType: String,
        remoteFileId: String,
        originalUri: String? = null,
        onProgress: (ExtractionProgress) -> Unit = {},
    ): ImportResult = withContext(Dispatchers.IO) {
        var stagedForFailureCleanup: File? = null
        var createdForFailureCleanup = false
        try {
            if (!file.isFile) throw IllegalArgumentException("The downloaded Drive file is missing.")
            if (file.length() > MAX_SOURCE_BYTES) {
                throw IllegalArgumentException("Files must be 25 MB or smaller.")
            }
            val extension = file.extension.lowercase(Locale.ROOT)
            if (extension !in setOf("docx", "pdf", "txt", "md")) {
                throw IllegalArgumentException(
                    "Drive recipes must be Google Docs, Word (.docx), PDF, text, or Markdown files.",
                )
            }
            val staged = stage(file, extension)
            stagedForFailureCleanup = staged.file
            createdForFailureCleanup = staged.created
            repository.duplicateByHash(staged.hash)?.let {
                return@withContext ImportResult.ExactDuplicate(it.id, it.title)
            }
            // A Google Doc is recognized by its Drive MIME type whatever extension the exported
            // file has; other files fall back on the extension, with txt and md both becoming
            // TEXT_FILE.
            val sourceType = when {
                sourceMimeType == GOOGLE_DOC_MIME -> SourceType.GOOGLE_DOC
                extension == "docx" -> SourceType.DOCX
                extension == "pdf" -> SourceType.PDF
                else -> SourceType.TEXT_FILE
            }
            parseStaged(
                staged = staged,
                displayName = displayName,
                sourceType = sourceType,
                remoteFileId = remoteFileId,
                originalUri = originalUri,
                onProgress = onProgress,
            )
        } catch (cancelled: CancellationException) {
            if (createdForFailureCleanup) stagedForFailureCleanup?.delete()
            throw cancelled
        } catch (failure: Throwable) {
            if (createdForFailureCleanup) stagedForFailureCleanup?.delete()
            ImportResult.Failed(displayName, failure.message ?: "The Drive file could not be imported.")
        }
    }

    suspend fun install(draft: ImportDraft, replaceId: String? = null) {
        if (!draft.isInstallable) {
            throw IllegalArgumentException("Complete the required recipe fields before installing.")
        }
        // The merge applies only when replaceId names a recipe other than the draft's own id;
        // otherwise the draft recipe is saved unchanged.
        val installed = if (replaceId != null && replaceId != draft.recipe.id) {
            // mergeReplacementRecipe accepts a null existing recipe and then takes every field
            // from the incoming draft except id and update time.
            val original = repository.recipe(replaceId)
            mergeReplacementRecipe(
                incoming = draft.recipe,
                replacementId = replaceId,
                existing = original,
                now = System.currentTimeMillis(),
            )
        } else {
            draft.recipe
        }
        repository.saveRecipe(installed)
    }

    /** The error dialog's "Delete file": a picked document through its provider, a plain file directly. */
    suspend fun deleteSource(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        // Any exception thrown by the provider or the file system yields false instead of
        // propagating.
        runCatching {
            when {
                uri.scheme == "file" -> File(uri.path.orEmpty()).delete()
                DocumentsContract.isDocumentUri(context, uri) -> DocumentsContract.deleteDocument(context.contentResolver, uri)
                else -> context.contentResolver.delete(uri, null, null) > 0
            }
        }.getOrDefault(false)
    }

    /**
     * Tries the provider's DISPLAY_NAME column first, then the URI's last path segment, then a
     * fixed fallback.
     */
    private fun displayName(uri: Uri): String {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0) ?: "Recipe file"
        }
        return uri.lastPathSegment ?: "Recipe file"
    }

    /**
     * Returns null when the provider gives no row or leaves SIZE null, and fromUri then skips its
     * early size check.
     */
    private fun contentSize(uri: Uri): Long? {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0)
        }
        return null
    }

    /**
     * created is true only when this call renamed its own temporary copy into place.
     */
    private data class StagedFile(val file: File, val hash: String, val created: Boolean)

    // Copies the source into app storage under its SHA-256 name; an existing copy is reused.
    private fun stage(uri: Uri, extension: String): StagedFile {
        val target = File(context.filesDir, "sources").apply { mkdirs() }
        /**
         * The temporary file is created in the same folder as the final name, so the later rename
         * stays within one directory.
         */
        val temporary = File.createTempFile("recipe-", ".$extension", target)
        val digest = MessageDigest.getInstance("SHA-256")
        runCatching {
            context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input) { "The selected file could not be opened." }
                FileOutputStream(temporary).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // The limit is checked after every buffer write, so an oversized stream is
                        // abandoned during the copy: the first write that takes the file past
                        // 26,214,400 bytes throws.
                        if (temporary.length() > MAX_SOURCE_BYTES) {
                            throw IllegalArgumentException("Files must be 25 MB or smaller.")
                        }
                    }
                }
            }
        }.onFailure {
            // The partial temporary copy is removed before the error is rethrown, so a failed copy
            // leaves nothing in the sources folder.
            temporary.delete()
            throw it
        }
        /**
         * The hash is written as lowercase hex, two digits per byte, which gives a 64-character
         * file name.
         */
        val hash = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        val finalFile = File(target, "$hash.$extension")
        /**
         * When a file with this hash already exists, the new copy is discarded and the existing
         * one is reused; created is then false, so failure cleanup leaves that file in place.
         */
        val created = !finalFile.exists()
        if (!created) {
            temporary.delete()
        } else if (!temporary.renameTo(finalFile)) {
            throw IllegalStateException("Could not preserve the source document.")
        }
        return StagedFile(finalFile, hash, created)
    }

    /**
     * Stages a file the same way as the Uri overload, but reads from a local file instead of a
     * content provider.
     */
    private fun stage(source: File, extension: String): StagedFile {
        val target = File(context.filesDir, "sources").apply { mkdirs() }
        val temporary = File.createTempFile("recipe-", ".$extension", target)
        val digest = MessageDigest.getInstance("SHA-256")
        runCatching {
            source.inputStream().use { input ->
                FileOutputStream(temporary).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        if (temporary.length() > MAX_SOURCE_BYTES) {
                            throw IllegalArgumentException("Files must be 25 MB or smaller.")
                        }
                    }
                }
            }
        }.onFailure {
            temporary.delete()
            throw it
        }
        val hash = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        val finalFile = File(target, "$hash.$extension")
        val created = !finalFile.exists()
        if (!created) {
            temporary.delete()
        } else if (!temporary.renameTo(finalFile)) {
            throw IllegalStateException("Could not preserve the source document.")
        }
        return StagedFile(finalFile, hash, created)
    }

    private suspend fun parseStaged(
        staged: StagedFile,
        displayName: String,
        sourceType: SourceType,
        remoteFileId: String? = null,
        originalUri: String?,
        onProgress: (ExtractionProgress) -> Unit,
    ): ImportResult {
        // The reader is chosen by the staged file's extension; anything other than docx or pdf is
        // read whole as UTF-8 text through readText.
        val extracted = when (staged.file.extension.lowercase(Locale.ROOT)) {
            "docx" -> docxExtractor.extract(staged.file)
            "pdf" -> pdfExtractor.extract(staged.file) { onProgress(it.copy(displayName = displayName)) }
            else -> ExtractedSource(staged.file.readText())
        }
        // Blank extracted text throws, so the caller returns Failed and removes a newly staged
        // copy.
        if (extracted.text.isBlank()) {
            throw IllegalArgumentException("No readable recipe text was found.")
        }
        return ImportResult.Ready(
            RecipeTextParser.parse(
                text = extracted.text,
                sourceType = sourceType,
                displayTitle = displayName,
                sourceHash = staged.hash,
                sourceRemoteId = remoteFileId,
                sourceUri = originalUri,
                sourceStoragePath = staged.file.absolutePath,
                coverImagePath = extracted.coverImagePath,
            ),
        )
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * 25 MiB, that is 26,214,400 bytes, the limit the error messages call 25 MB.
         */
        private const val MAX_SOURCE_BYTES = 25L * 1024L * 1024L
        private const val GOOGLE_DOC_MIME = "application/vnd.google-apps.document"
    }
}

/**
 * Builds the recipe to save when a draft replaces an existing one. It takes the existing id, puts
 * the existing tags before the incoming ones, and keeps the existing favorite flag and creation
 * time. It prefers the incoming cover and falls back on the existing one, and it stamps now as the
 * update time.
 */
fun mergeReplacementRecipe(
    incoming: Recipe,
    replacementId: String,
    existing: Recipe?,
    now: Long
): Recipe = incoming.copy(
    id = replacementId,
    tags = existing?.tags.orEmpty() + incoming.tags,
    favorite = existing?.favorite ?: incoming.favorite,
    coverImagePath = incoming.coverImagePath ?: existing?.coverImagePath,
    createdAtEpochMillis = existing?.createdAtEpochMillis ?: incoming.createdAtEpochMillis,
    updatedAtEpochMillis = now
)
