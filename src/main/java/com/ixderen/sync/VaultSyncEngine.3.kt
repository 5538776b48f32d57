package com.ixderen.sync

import com.ixderen.data.ConflictEntity
import com.ixderen.data.MealPlanRecord
import com.ixderen.data.RecipeRecord
import com.ixderen.data.ShoppingItemRecord
import com.ixderen.data.VaultDao
import com.ixderen.data.VaultRepository
import com.ixderen.domain.MealPlanEntry
import com.ixderen.domain.Recipe
import com.ixderen.domain.ShoppingItem
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.util.Locale

class VaultSyncEngine(
    private val dao: VaultDao,
    private val provider: SyncProvider,
    private val attachmentDirectory: File?,
    private val json: Json,
) {
    private suspend fun insertConflict(
        type: EntityType,
        id: String,
        localJson: String,
        remoteJson: String,
        remote: RemoteObject,
    ) {
        // The conflict id and timestamp come only from the type, the id, both JSON bodies and the
        // remote object, never from the clock.
        val conflictId = deterministicConflictId(type, id, localJson, remoteJson)
        dao.insertConflict(
            ConflictEntity(conflictId, type.wireName, id, localJson, remoteJson, stableConflictTime(remote))
        )
    }

    private suspend fun applyRemote(type: EntityType, remoteJson: String) {
        // Failures from either decoding or the DAO write are rethrown as SyncProtocolException,
        // with the original error kept as the cause.
        try {
            // Types other than these three, such as ATTACHMENT, are skipped without error.
            when (type) {
                // Remote data is stored with dirty = false, so it is not treated as a pending
                // local change.
                EntityType.RECIPE -> dao.upsertRecipe(json.decodeFromString<Recipe>(remoteJson).toRecord(dirty = false))
                EntityType.MEAL -> {
                    val value = json.decodeFromString<MealPlanEntry>(remoteJson)
                    dao.upsertMealPlan(
                        MealPlanRecord(value.id, value.dateIso, remoteJson, value.updatedAtEpochMillis, false)
                    )
                }
                EntityType.SHOPPING -> {
                    val value = json.decodeFromString<ShoppingItem>(remoteJson)
                    // The remote JSON is stored unchanged, and only the separate name column is
                    // normalized.
                    dao.upsertShoppingItem(
                        ShoppingItemRecord(
                            value.id,
                            value.listId,
                            value.checked,
                            VaultRepository.normalize(value.name),
                            remoteJson,
                            value.updatedAtEpochMillis,
                            false,
                        )
                    )
                }
                else -> Unit
            }
        } catch (error: Exception) {
            throw SyncProtocolException("Invalid ${type.wireName} JSON received from Drive", error)
        }
    }

    private suspend fun deleteLocalRecord(type: EntityType, id: String) {
        when (type) {
            EntityType.RECIPE -> dao.deleteRecipeRecord(id)
            EntityType.MEAL -> dao.deleteMealPlanRecord(id)
            EntityType.SHOPPING -> dao.deleteShoppingItemRecord(id)
            else -> Unit
        }
    }

    private suspend fun uploadRecipeAttachments(record: RecipeRecord, remote: Map<RemoteKey, RemoteObject>) {
        val recipe = json.decodeFromString<Recipe>(record.json)
        recipe.source.localCopyPath?.let { path ->
            val file = File(path)
            // A missing path or a non-file is skipped silently, and the whole file is read into
            // memory before upload.
            if (file.isFile) {
                val key = RemoteKey(EntityType.ATTACHMENT, recipe.id, EntityType.RECIPE, "source")
                provider.uploadAttachment(
                    EntityType.RECIPE,
                    recipe.id,
                    "source",
                    recipe.source.displayName,
                    file.readBytes(),
                    mimeType(file, recipe.source.type.name.lowercase(Locale.ROOT)),
                    remote[key],
                )
            }
        }
        recipe.coverImagePath?.let { path ->
            val file = File(path)
            if (file.isFile) {
                val key = RemoteKey(EntityType.ATTACHMENT, recipe.id, EntityType.RECIPE, "cover")
                provider.uploadAttachment(
                    EntityType.RECIPE,
                    recipe.id,
                    "cover",
                    file.name,
                    file.readBytes(),
                    mimeType(file, "image/webp"),
                    remote[key],
                )
            }
        }
    }

    private fun recipeWireJson(localJson: String): String {
        val recipe = json.decodeFromString<Recipe>(localJson)
        return json.encodeToString(recipe.forDriveWire())
    }

    private suspend fun localizeRecipeAttachments(wireJson: String, remote: Map<RemoteKey, RemoteObject>): String {
        val recipe = json.decodeFromString<Recipe>(wireJson)
        // Without an attachment directory, the wire JSON comes back with no local paths filled in.
        val attachmentDirectory = attachmentDirectory ?: return wireJson
        // The recipe id is sanitized so it can be used as a directory name
        val recipeDirectory = File(attachmentDirectory, recipe.id.replace(Regex("[^A-Za-z0-9._-]"), "_"))
        val sourceObject = remote[RemoteKey(EntityType.ATTACHMENT, recipe.id, EntityType.RECIPE, "source")]
        val coverObject = remote[RemoteKey(EntityType.ATTACHMENT, recipe.id, EntityType.RECIPE, "cover")]
        // If no remote object exists, the path becomes null and clears any path in the wire JSON.
        val sourcePath = sourceObject?.let { downloadAttachment(it, recipeDirectory, "source") }
        val coverPath = coverObject?.let { downloadAttachment(it, recipeDirectory, "cover") }
        return json.encodeToString(
            recipe.copy(
                coverImagePath = coverPath,
                source = recipe.source.copy(localCopyPath = sourcePath),
            )
        )
    }

    companion object
}
