package com.ixderen.sync

import com.ixderen.data.RecipeRecord
import com.ixderen.data.SyncStateEntity
import com.ixderen.data.VaultRepository
import com.ixderen.domain.Recipe
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class VaultSyncEngine(
    private val provider: SyncProvider,
    private val json: Json
) {
    // The local file is named after the checksum (or version), so an existing file is reused as is.
    private suspend fun downloadAttachment(
        remote: RemoteObject,
        directory: File,
        prefix: String
    ): String {
        directory.mkdirs()
        // The extension is kept only when it is 1 to 8 letters or digits: "photo.JPEG" becomes
        // "jpeg", while a name without a dot yields null and no extension.
        val extension = remote.name.substringAfterLast('.', "").takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) }
        val file = File(directory, buildString {
            append(prefix).append('-').append(remote.checksum ?: remote.version)
            if (extension != null) append('.').append(extension.lowercase())
        })
        if (!file.isFile) {
            file.writeBytes(provider.download(remote))
        }
        return file.absolutePath
    }

    /**
     * Search text covers title, description, tags and every ingredient's name, unit and
     * preparation.
     */
    private fun Recipe.toRecord(dirty: Boolean): RecipeRecord =
        RecipeRecord(id, title, VaultRepository.normalize(title), VaultRepository.normalize("$title ${description} ${tags.joinToString(" ")} ${ingredients.joinToString(" ") { "${it.name} ${it.unit} ${it.preparation}" }}"), source.sha256, json.encodeToString(this), favorite, updatedAtEpochMillis, dirty)

    // Checksums are compared only when both sides have one.
    private fun sameRevision(state: com.ixderen.data.SyncStateEntity?, remote: RemoteObject): Boolean =
        state != null && state.remoteFileId == remote.fileId &&
            state.remoteVersion == remote.version &&
            (state.remoteChecksum == null || remote.checksum == null || state.remoteChecksum == remote.checksum)

    private fun RemoteObject.toState(
        entityType: EntityType,
        syncedJson: String?
    ) = com.ixderen.data.SyncStateEntity(
        entityType = entityType.wireName,
        entityId = key.entityId,
        remoteFileId = fileId,
        remoteVersion = version,
        remoteChecksum = checksum,
        lastSyncedJson = syncedJson
    )

    /**
     * Name-based UUID, so the same type, id and pair of contents always give the same id, and
     * detecting the same conflict again yields the same id.
     */
    private fun deterministicConflictId(
        type: EntityType,
        id: String,
        local: String,
        remote: String
    ): String = UUID.nameUUIDFromBytes(
        "${type.wireName}:$id:${sha256(local)}:${sha256(remote)}".toByteArray()
    ).toString()

    /**
     * Falls back to the current time when modifiedTime is missing or not an ISO-8601 instant, so
     * only parsed times repeat across runs.
     */
    private fun stableConflictTime(remote: RemoteObject): Long =
        remote.modifiedTime?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: System.currentTimeMillis()

    /**
     * Lowercase hex, 64 characters for any input.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * The fallback is used only if it looks like a type/subtype; otherwise octet-stream.
     */
    private fun mimeType(file: File, fallback: String): String = when (file.extension.lowercase()) {
        "pdf" -> "application/pdf"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "txt" -> "text/plain"
        else -> fallback.takeIf { "/" in it } ?: "application/octet-stream"
    }

    companion object

    @Serializable
    private data class RemoteTombstone(
        val schemaVersion: Int = 1,
        val entityType: String,
        val entityId: String,
        val deletedAtEpochMillis: Long
    )
}
