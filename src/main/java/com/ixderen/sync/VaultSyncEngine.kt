/*
 * Runs a two-way sync of recipes, meal-plan entries and shopping items between the local VaultDao
 * store and a remote folder reached through SyncProvider. synchronize lists the remote folder once
 * and keeps one object per key. It then applies remote tombstones, then remote records for
 * entities that have no tombstone. Only when the folder is writable does it repair recipe titles
 * and push dirty tombstones, recipes, meal entries and shopping items, in that order.
 * SyncStateEntity rows keep the remote file id, version, checksum and JSON last synced, and these
 * tell whether a remote object changed since the previous pass. Colliding local edits become
 * conflict rows, and for recipes or deleted records also copies under an id hashed from both
 * sides.
 */
package com.ixderen.sync

import com.ixderen.data.ConflictEntity
import com.ixderen.data.MealPlanRecord
import com.ixderen.data.RecipeRecord
import com.ixderen.data.ShoppingItemRecord
import com.ixderen.data.SyncStateEntity
import com.ixderen.data.VaultDao
import com.ixderen.data.VaultRepository
import com.ixderen.domain.MealPlanEntry
import com.ixderen.domain.Recipe
import com.ixderen.domain.ShoppingItem
import com.ixderen.domain.SourceDocument
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class VaultSyncEngine(
    private val dao: VaultDao,
    private val provider: SyncProvider,
    private val attachmentDirectory: File? = null,
    private val json: Json = Json {
        /**
         * One Json instance does all encoding and decoding here. ignoreUnknownKeys lets remote
         * JSON with extra fields still decode. encodeDefaults writes default values such as
         * RemoteTombstone.schemaVersion. Polymorphic payloads carry their type in a "kind" field.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
        classDiscriminator = "kind"
    },
) {
    // One sync pass: applies remote tombstones and records, then pushes local changes if the folder is writable
    suspend fun synchronize(): VaultSyncResult {
        // Capabilities are read once per pass. canRead gates the whole pass, and canWrite later
        // decides whether the push half runs at all.
        val capabilities = provider.capabilities()
        if (!capabilities.canRead) {
            throw SyncPermissionException("The selected Drive folder cannot be read")
        }
        // This map is built once and reused as the lookup for existing objects during uploads and
        // attachment downloads. Objects uploaded during this pass are not added to it.
        val remote = canonicalObjects(provider.listObjects())
        var pulled = 0
        var pushed = 0
        var conflicts = 0

        // A null deletedEntityType is never in SYNCABLE_TYPES, so the filter drops it and the
        // non-null assertions below hold. Sorting by type ordinal, then id, fixes the processing
        // order.
        val remoteTombstones = remote.values
            .filter {
                it.key.type == EntityType.TOMBSTONE &&
                    it.key.deletedEntityType in SYNCABLE_TYPES
            }
            .sortedWith(compareBy({ it.key.deletedEntityType!!.ordinal }, { it.key.entityId }))
        // Each (type, id) pair deleted remotely in this listing. Both incoming records and
        // outgoing dirty uploads for these pairs are skipped, so this pass never re-uploads an
        // entity the remote side has deleted.
        val tombstoned = remoteTombstones
            .map { it.key.deletedEntityType!! to it.key.entityId }
            .toSet()

        for (remoteTombstone in remoteTombstones) {
            val type = checkNotNull(remoteTombstone.key.deletedEntityType)
            val entityId = remoteTombstone.key.entityId
            // Holds the local JSON only when the local record exists and is dirty; a clean or
            // missing record gives null.
            val localForConflict = dirtySnapshot(type, entityId)
            val tombstoneJson = provider.download(remoteTombstone).decodeToString()
            if (localForConflict != null) {
                // A remote deletion is authoritative only when the local record was not edited offline
                conflicts += preserveDeletedLocal(type, entityId, localForConflict, tombstoneJson, remoteTombstone)
            } else {
                deleteLocalRecord(type, entityId)
            }
            // The sync state is keyed by the deleted entity's type and id and stores the tombstone
            // JSON. Every listed tombstone counts as pulled, including one already applied in an
            // earlier pass.
            dao.upsertSyncState(remoteTombstone.toState(type, tombstoneJson))
            pulled++
        }

        val remoteRecords = remote.values
            .filter {
                // ATTACHMENT and TOMBSTONE keys are outside SYNCABLE_TYPES, so only the three
                // record types reach the loop.
                it.key.type in SYNCABLE_TYPES &&
                    tombstoned.none { key -> key.first == it.key.type && key.second == it.key.entityId }
            }
            .sortedWith(compareBy({ it.key.type.ordinal }, { it.key.entityId }))
        for (item in remoteRecords) {
            val type = item.key.type
            val entityId = item.key.entityId
            val localForConflict = dirtySnapshot(type, entityId)
            val state = dao.syncState(type.wireName, entityId)
            // Both conditions are required. A dirty record whose remote file id and version are
            // unchanged since the last sync is not downloaded. If the remote moved on, it is
            // downloaded and compared below.
            if (localForConflict != null && sameRevision(state, item)) {
                // The remote revision is already synced; the local edit is pushed below
                continue
            }
            val remoteJson = provider.download(item).decodeToString()
            // Identical JSON text is not treated as a conflict. Otherwise the conflict is
            // recorded, and applyRemote then writes the remote version with dirty = false. A meal
            // or shopping edit then survives only in the conflict row.
            if (localForConflict != null && localForConflict != remoteJson) {
                conflicts += preserveConcurrentLocal(type, entityId, localForConflict, remoteJson, item)
            }
            // Only the applied local record gets local attachment paths. The sync state below
            // stores the plain remote JSON, so later comparisons use what the remote side holds.
            val localizedJson = if (type == EntityType.RECIPE) {
                localizeRecipeAttachments(remoteJson, remote)
            } else remoteJson
            applyRemote(type, localizedJson)
            dao.upsertSyncState(item.toState(type, remoteJson))
            pulled++
        }

        if (!capabilities.canWrite) {
            // The final flag marks a read-only pass. Local dirty records and tombstones stay dirty
            // for a later writable pass.
            return VaultSyncResult(pulled, pushed, conflicts, true)
        }

        // Delete legacy obsolete recipes before repairing recipe titles
        for (id in legacyObsoleteRecipeIds(dao.allRecipes().map { json.decodeFromString<Recipe>(it.json) })) {
            dao.deleteRecipe(id, System.currentTimeMillis())
        }
        // Keep one recipe per repaired title and delete the others
        for (plan in planRecipeTitleRepairs(dao.allRecipes().map { json.decodeFromString<Recipe>(it.json) })) {
            // The recipe list is read again after the legacy deletions, so deleted ids do not
            // enter a repair plan. The keeper is stored dirty, so its trimmed title is uploaded in
            // the recipe loop below.
            dao.upsertRecipe(plan.keeper.toRecord(true))
            plan.removeRecipeIds.forEach { id ->
                dao.deleteRecipe(id, System.currentTimeMillis())
            }
        }
        // The sort is by the stored wire-name string, then id, so the upload order is the same on
        // every pass.
        val dirtyTombstones = dao.dirtyTombstones().sortedWith(
            compareBy({ it.entityType }, { it.entityId }),
        )
        for (tombstone in dirtyTombstones) {
            // Unknown wire names and non-syncable types are skipped without clearing dirty, so
            // they stay pending.
            val type = EntityType.fromWireName(tombstone.entityType) ?: continue
            if (type !in SYNCABLE_TYPES) continue
            val key = RemoteKey(
                EntityType.TOMBSTONE,
                tombstone.entityId,
                deletedEntityType = type,
            )
            val bytes = json.encodeToString(
                RemoteTombstone(
                    entityType = type.wireName,
                    entityId = tombstone.entityId,
                    deletedAtEpochMillis = tombstone.deletedAtEpochMillis,
                ),
            ).encodeToByteArray()
            // remote[key] is the object listed for this key at the start of the pass, or null when
            // the folder had none.
            val uploaded = provider.upsert(
                key,
                bytes,
                JSON_MIME,
                remote[key],
            )
            // Dirty is cleared only after upsert returns. If the upload throws, the tombstone
            // stays dirty and is sent again on the next pass.
            dao.upsertTombstone(tombstone.copy(dirty = false))
            dao.upsertSyncState(uploaded.toState(type, bytes.decodeToString()))
            pushed++
        }

        for (recipe in dao.dirtyRecipes().sortedBy { it.id }) {
            val key = RemoteKey(EntityType.RECIPE, recipe.id)
            if (key.type to key.entityId in tombstoned) {
                continue
            }
            // The uploaded JSON is the wire form from forDriveWire, and the sync state records
            // that wire form rather than the local JSON.
            val plainJson = recipeWireJson(recipe.json)
            val uploaded = provider.upsert(
                key,
                plainJson.encodeToByteArray(),
                JSON_MIME,
                remote[key],
            )
            dao.upsertSyncState(uploaded.toState(EntityType.RECIPE, plainJson))
            // Marked clean only once its attachments are up too, so a failed one is sent again.
            uploadRecipeAttachments(recipe, remote)
            dao.upsertRecipe(recipe.copy(dirty = false))
            pushed++
        }
        for (record in dao.dirtyMealPlan().sortedBy { it.id }) {
            val key = RemoteKey(EntityType.MEAL, record.id)
            if (key.type to key.entityId in tombstoned) {
                continue
            }
            val uploaded = provider.upsert(
                key,
                record.json.encodeToByteArray(),
                JSON_MIME,
                remote[key],
            )
            // Meal and shopping JSON is uploaded exactly as stored locally, with no wire
            // transformation. Unlike recipes, the record is marked clean before its sync state is
            // written.
            dao.upsertMealPlan(record.copy(dirty = false))
            dao.upsertSyncState(uploaded.toState(EntityType.MEAL, record.json))
            pushed++
        }
        for (record in dao.dirtyShoppingItems().sortedBy { it.id }) {
            val key = RemoteKey(EntityType.SHOPPING, record.id)
            if (key.type to key.entityId in tombstoned) {
                continue
            }
            val uploaded = provider.upsert(
                key,
                record.json.encodeToByteArray(),
                JSON_MIME,
                remote[key],
            )
            dao.upsertShoppingItem(record.copy(dirty = false))
            dao.upsertSyncState(uploaded.toState(EntityType.SHOPPING, record.json))
            pushed++
        }
        return VaultSyncResult(pulled, pushed, conflicts, false)
    }

    // One object per key: the highest version wins, ties broken by file id.
    private fun canonicalObjects(objects: List<RemoteObject>): Map<RemoteKey, RemoteObject> =
        objects.groupBy { it.key }
            .mapValues { (_, copies) -> copies.maxWith(compareBy({ it.version }, { it.fileId })) }
            .toSortedMap(
                compareBy(
                    { it.type.ordinal },
                    { it.deletedEntityType?.ordinal ?: -1 },
                    { it.entityId },
                    { it.attachmentKind.orEmpty() },
                ),
            )

    // A recipe is looked up by id and kept only if it is dirty. For meals and shopping items, the
    // full dirty list is scanned on each call. Every other type gives null.
    private suspend fun dirtySnapshot(type: EntityType, id: String): String? =
        when (type) {
            EntityType.RECIPE -> dao.recipe(id)?.takeIf { it.dirty }?.json
            EntityType.MEAL -> dao.dirtyMealPlan().firstOrNull { it.id == id }?.json
            EntityType.SHOPPING -> dao.dirtyShoppingItems().firstOrNull { it.id == id }?.json
            else -> null
        }

    // Records the conflict and keeps the local edits under a new id before the local record is deleted.
    private suspend fun preserveDeletedLocal(
        type: EntityType,
        id: String,
        localSnapshot: String,
        tombstoneJson: String,
        remote: RemoteObject,
    ): Int {
        // The conflict row is written first, then a dirty copy under a new id, and only then is
        // the original deleted. The copy id uses the same four inputs as the conflict row id, so
        // repeating the same collision yields the same id and the upsert replaces the copy instead
        // of adding another. Because the copy is dirty, it is uploaded later in the same pass.
        insertConflict(type, id, localSnapshot, tombstoneJson, remote)
        when (type) {
            EntityType.RECIPE -> {
                val recipe = json.decodeFromString(Recipe.serializer(), localSnapshot)
                dao.upsertRecipe(
                    recipe.copy(
                        id = deterministicConflictId(type, id, localSnapshot, tombstoneJson),
                        title = "${recipe.title} (recovered)",
                        updatedAtEpochMillis = System.currentTimeMillis(),
                        conflictOf = id,
                    ).toRecord(dirty = true),
                )
            }
            EntityType.MEAL -> {
                val meal = json.decodeFromString(MealPlanEntry.serializer(), localSnapshot)
                    .copy(id = deterministicConflictId(type, id, localSnapshot, tombstoneJson), updatedAtEpochMillis = System.currentTimeMillis())
                // A recovered meal entry keeps its date and content; only its id and timestamp
                // change.
                dao.upsertMealPlan(MealPlanRecord(meal.id, meal.dateIso, json.encodeToString(MealPlanEntry.serializer(), meal), meal.updatedAtEpochMillis, true))
            }
            EntityType.SHOPPING -> {
                val item = json.decodeFromString(ShoppingItem.serializer(), localSnapshot)
                    .copy(id = deterministicConflictId(type, id, localSnapshot, tombstoneJson), updatedAtEpochMillis = System.currentTimeMillis())
                // The stored name is normalized with VaultRepository.normalize, the same as
                // records written by applyRemote.
                dao.upsertShoppingItem(ShoppingItemRecord(item.id, item.listId, item.checked, VaultRepository.normalize(item.name), json.encodeToString(ShoppingItem.serializer(), item), item.updatedAtEpochMillis, true))
            }
            else -> Unit
        }
        deleteLocalRecord(type, id)
        // The return value adds one to the pass's conflict count.
        return 1
    }

    // Only recipes get a visible conflict copy. For meal and shopping entries, the local side is
    // kept only in the conflict row, because the caller overwrites the record with the remote
    // version next.
    private suspend fun preserveConcurrentLocal(
        type: EntityType,
        id: String,
        localSnapshot: String,
        remoteSnapshot: String,
        remote: RemoteObject,
    ): Int {
        insertConflict(type, id, localSnapshot, remoteSnapshot, remote)
        if (type == EntityType.RECIPE) {
            val recipe = json.decodeFromString(Recipe.serializer(), localSnapshot)
            dao.upsertRecipe(
                recipe.copy(
                    id = deterministicConflictId(type, id, localSnapshot, remoteSnapshot),
                    title = "${recipe.title} (conflict copy)",
                    updatedAtEpochMillis = System.currentTimeMillis(),
                    conflictOf = id,
                ).toRecord(dirty = true),
            )
        }
        return 1
    }

    private suspend fun insertConflict(
        type: EntityType,
        id: String,
        localJson: String,
        remoteJson: String,
        remote: RemoteObject,
    ) {
        // The id is a name-based UUID of the type, the id and the lowercase SHA-256 hex of each
        // JSON text. The same local and remote pair always maps to the same id.
        val conflictId = deterministicConflictId(type, id, localJson, remoteJson)
        dao.insertConflict(
            ConflictEntity(conflictId, type.wireName, id, localJson, remoteJson, stableConflictTime(remote))
        )
    }

    // Meal and shopping records store the downloaded text unchanged, while recipes are re-encoded
    // through toRecord. Any exception from decoding or from the dao call becomes
    // SyncProtocolException and ends the pass. Records applied before it stay applied.
    private suspend fun applyRemote(type: EntityType, remoteJson: String) {
        try {
            when (type) {
                EntityType.RECIPE -> dao.upsertRecipe(json.decodeFromString<Recipe>(remoteJson).toRecord(dirty = false))
                EntityType.MEAL -> {
                    val value = json.decodeFromString<MealPlanEntry>(remoteJson)
                    dao.upsertMealPlan(
                        MealPlanRecord(value.id, value.dateIso, remoteJson, value.updatedAtEpochMillis, false)
                    )
                }
                EntityType.SHOPPING -> {
                    val value = json.decodeFromString<ShoppingItem>(remoteJson)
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

    // Types other than the three record types are ignored.
    private suspend fun deleteLocalRecord(type: EntityType, id: String) {
        when (type) {
            EntityType.RECIPE -> dao.deleteRecipeRecord(id)
            EntityType.MEAL -> dao.deleteMealPlanRecord(id)
            EntityType.SHOPPING -> dao.deleteShoppingItemRecord(id)
            else -> Unit
        }
    }

    // Each attachment is sent only when its path names an existing regular file, and missing files
    // are skipped silently. The source fallback MIME is the source type name in lowercase. For
    // example, a type name PDF gives "pdf", which has no slash, so a file without a known
    // extension is sent as application/octet-stream.
    private suspend fun uploadRecipeAttachments(record: RecipeRecord, remote: Map<RemoteKey, RemoteObject>) {
        val recipe = json.decodeFromString<Recipe>(record.json)
        recipe.source.localCopyPath?.let { path ->
            val file = File(path)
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
        // The cover is uploaded under its file name, and "image/webp" is its fallback MIME.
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

    // The recipe is decoded before the directory check, so malformed JSON throws even when no
    // directory is configured. An attachment missing from the listing sets its path to null. For
    // example, the id "a/b c" becomes the directory "a_b_c".
    private suspend fun localizeRecipeAttachments(wireJson: String, remote: Map<RemoteKey, RemoteObject>): String {
        val recipe = json.decodeFromString<Recipe>(wireJson)
        val attachmentDirectory = attachmentDirectory ?: return wireJson
        // The recipe id is sanitized so it can be used as a directory name
        val recipeDirectory = File(attachmentDirectory, recipe.id.replace(Regex("[^A-Za-z0-9._-]"), "_"))
        val sourceObject = remote[RemoteKey(EntityType.ATTACHMENT, recipe.id, EntityType.RECIPE, "source")]
        val coverObject = remote[RemoteKey(EntityType.ATTACHMENT, recipe.id, EntityType.RECIPE, "cover")]
        val sourcePath = sourceObject?.let { downloadAttachment(it, recipeDirectory, "source") }
        val coverPath = coverObject?.let { downloadAttachment(it, recipeDirectory, "cover") }
        return json.encodeToString(
            recipe.copy(
                coverImagePath = coverPath,
                source = recipe.source.copy(localCopyPath = sourcePath),
            )
        )
    }

    // The local file is named after the checksum (or version), so an existing file is reused as is.
    private suspend fun downloadAttachment(
        remote: RemoteObject,
        directory: File,
        prefix: String
    ): String {
        // The extension is kept only when it is one to eight ASCII letters or digits. For example,
        // "scan.PDF" gives "source-<checksum>.pdf", "x.tar.gz" keeps "gz", and "notes" has no dot
        // and gets no extension.
        directory.mkdirs()
        val extension = remote.name.substringAfterLast('.', "").takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) }
        val file = File(directory, buildString {
            append(prefix).append('-').append(remote.checksum ?: remote.version)
            if (extension != null) append('.').append(extension.lowercase())
        })
        // A file already on disk with the same name is returned without downloading it again.
        if (!file.isFile) {
            file.writeBytes(provider.download(remote))
        }
        return file.absolutePath
    }

    // The search column joins the title, description, tags and each ingredient's name, unit and
    // preparation, then normalizes the result. The stored JSON is this recipe re-encoded.
    private fun Recipe.toRecord(dirty: Boolean): RecipeRecord =
        RecipeRecord(id, title, VaultRepository.normalize(title), VaultRepository.normalize("$title ${description} ${tags.joinToString(" ")} ${ingredients.joinToString(" ") { "${it.name} ${it.unit} ${it.preparation}" }}"), source.sha256, json.encodeToString(this), favorite, updatedAtEpochMillis, dirty)

    // Checksums are compared only when both sides have one.
    private fun sameRevision(state: SyncStateEntity?, remote: RemoteObject): Boolean =
        state != null && state.remoteFileId == remote.fileId &&
            state.remoteVersion == remote.version &&
            (state.remoteChecksum == null || remote.checksum == null || state.remoteChecksum == remote.checksum)

    // The state is keyed by the given type and the object's entity id, which for tombstones is the
    // deleted entity's id.
    private fun RemoteObject.toState(
        entityType: EntityType,
        syncedJson: String?
    ) = SyncStateEntity(
        entityType = entityType.wireName,
        entityId = key.entityId,
        remoteFileId = fileId,
        remoteVersion = version,
        remoteChecksum = checksum,
        lastSyncedJson = syncedJson
    )

    private fun deterministicConflictId(
        type: EntityType,
        id: String,
        local: String,
        remote: String
    ): String = UUID.nameUUIDFromBytes(
        "${type.wireName}:$id:${sha256(local)}:${sha256(remote)}".toByteArray()
    ).toString()

    // modifiedTime must be an ISO-8601 instant. If it is absent or fails to parse, the current
    // time is used instead, so that time is not stable across retries.
    private fun stableConflictTime(remote: RemoteObject): Long =
        remote.modifiedTime?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: System.currentTimeMillis()

    // Each byte is written as two lowercase hex digits, which gives 64 characters.
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    // The extension is matched case-insensitively. A fallback is used only if it contains "/". For
    // example, "photo.JPG" gives image/jpeg, and "a.bin" with fallback "pdf" gives
    // application/octet-stream.
    private fun mimeType(file: File, fallback: String): String = when (file.extension.lowercase()) {
        "pdf" -> "application/pdf"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "txt" -> "text/plain"
        else -> fallback.takeIf { "/" in it } ?: "application/octet-stream"
    }

    // The remote tombstone payload. schemaVersion is written because encodeDefaults is set.
    @Serializable
    private data class RemoteTombstone(
        val schemaVersion: Int = 1,
        val entityType: String,
        val entityId: String,
        val deletedAtEpochMillis: Long
    )

    private companion object {
        const val JSON_MIME = "application/json"
        /**
         * Only these three types are pulled, pushed or deleted; attachments travel alongside
         * recipes.
         */
        val SYNCABLE_TYPES = setOf(
            EntityType.RECIPE,
            EntityType.MEAL,
            EntityType.SHOPPING,
        )
    }
}

/**
 * Only originalUri is changed; the rest of the recipe, including local file paths, is copied as
 * is.
 */
internal fun Recipe.forDriveWire(): Recipe =
    copy(
        source = source.copy(
            originalUri = source.originalUri?.takeIf { isSafeDriveSourceUri(it) }
        )
    )

private fun isSafeDriveSourceUri(value: String): Boolean =
    runCatching {
        val uri = URI(value)
        val host = uri.host?.lowercase(Locale.ROOT)
        uri.scheme.equals("https", ignoreCase = true) &&
            host in setOf(
                "drive.google.com",
                "docs.google.com"
            )
    }.getOrDefault(false)

/**
 * A recipe is listed only when its id, title and source hash all equal the fields of a single
 * signature.
 */
internal fun legacyObsoleteRecipeIds(recipes: List<Recipe>): List<String> =
    recipes
        .filter { recipe ->
            LEGACY_OBSOLETE_RECIPE_SIGNATURES.any { signature ->
                recipe.id == signature.id &&
                    recipe.title == signature.title &&
                    recipe.source.sha256 == signature.sourceHash
            }
        }
        .map { it.id }

// Groups recipes whose titles differ only by a leading byte-order mark and keeps the newest copy.
internal fun planRecipeTitleRepairs(recipes: List<Recipe>): List<RecipeTitleRepair> =
    recipes
        .groupBy { VaultRepository.normalize(it.title.trimStart('\uFEFF')) }
        .values
        .mapNotNull { group ->
            val needsRepair = group.any { recipe ->
                recipe.title.startsWith('\uFEFF')
            }
            if (!needsRepair) {
                return@mapNotNull null
            }
            // On equal timestamps, the larger id wins.
            val keeper = group.maxWith(compareBy<Recipe> { it.updatedAtEpochMillis }.thenBy { it.id })
            RecipeTitleRepair(
                keeper = keeper.copy(title = keeper.title.trimStart('\uFEFF')),
                removeRecipeIds = group
                    .filter { duplicate -> duplicate.id != keeper.id }
                    .map { duplicate -> duplicate.id }
            )
        }

private val LEGACY_OBSOLETE_RECIPE_SIGNATURES = setOf(
    LegacyRecipeSignature(
        id = "",
        title = "Elote Seasoning (conflict copy)",
        sourceHash = ""
    ),
    LegacyRecipeSignature(
        id = "",
        title = "Classic Chicken Cordon Bleu (conflict copy)",
        sourceHash = ""
    ),
    LegacyRecipeSignature(
        id = "",
        title = "Crafting Your Ultimate Chicken Fajitas (with Breast & Thigh!)",
        sourceHash = ""
    ),
    LegacyRecipeSignature(
        id = "",
        title = "Flavorful Creamy Meatballs Over Rice (With Extra Mushrooms)",
        sourceHash = ""
    )
)
