package com.ixderen.sync

import com.ixderen.data.VaultDao
import com.ixderen.domain.Recipe
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class VaultSyncEngine(
    private val dao: VaultDao,
    private val provider: SyncProvider,
    private val attachmentDirectory: File? = null,
    private val json: Json = Json {
        /**
         * Remote files may carry fields this build does not know; decoding ignores them instead of
         * failing.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
        classDiscriminator = "kind"
    },
) {
    // One sync pass: applies remote tombstones and records, then pushes local changes if the folder is writable
    suspend fun synchronize(): VaultSyncResult {
        val capabilities = provider.capabilities()
        if (!capabilities.canRead) {
            throw SyncPermissionException("The selected Drive folder cannot be read")
        }
        val remote = canonicalObjects(provider.listObjects())
        var pulled = 0
        var pushed = 0
        var conflicts = 0

        val remoteTombstones = remote.values
            .filter {
                it.key.type == EntityType.TOMBSTONE &&
                    it.key.deletedEntityType in SYNCABLE_TYPES
            }
            .sortedWith(compareBy({ it.key.deletedEntityType!!.ordinal }, { it.key.entityId }))
        // Deleted (type, id) pairs; remote records and local dirty records with these keys are
        // skipped below, so a deletion wins over both.
        val tombstoned = remoteTombstones
            .map { it.key.deletedEntityType!! to it.key.entityId }
            .toSet()

        for (remoteTombstone in remoteTombstones) {
            val type = checkNotNull(remoteTombstone.key.deletedEntityType)
            val entityId = remoteTombstone.key.entityId
            val localForConflict = dirtySnapshot(type, entityId)
            val tombstoneJson = provider.download(remoteTombstone).decodeToString()
            if (localForConflict != null) {
                // A remote deletion is authoritative only when the local record was not edited offline
                conflicts += preserveDeletedLocal(type, entityId, localForConflict, tombstoneJson, remoteTombstone)
            } else {
                deleteLocalRecord(type, entityId)
            }
            dao.upsertSyncState(remoteTombstone.toState(type, tombstoneJson))
            pulled++
        }

        val remoteRecords = remote.values
            .filter {
                it.key.type in SYNCABLE_TYPES &&
                    tombstoned.none { key -> key.first == it.key.type && key.second == it.key.entityId }
            }
            .sortedWith(compareBy({ it.key.type.ordinal }, { it.key.entityId }))
        for (item in remoteRecords) {
            val type = item.key.type
            val entityId = item.key.entityId
            val localForConflict = dirtySnapshot(type, entityId)
            val state = dao.syncState(type.wireName, entityId)
            // Both sides are checked so that only a dirty local record whose remote revision is
            // already synced avoids the download.
            if (localForConflict != null && sameRevision(state, item)) {
                // The remote revision is already synced; the local edit is pushed below
                continue
            }
            val remoteJson = provider.download(item).decodeToString()
            // A dirty local record counts as a conflict only when its text differs from the remote
            // copy.
            if (localForConflict != null && localForConflict != remoteJson) {
                conflicts += preserveConcurrentLocal(type, entityId, localForConflict, remoteJson, item)
            }
            val localizedJson = if (type == EntityType.RECIPE) {
                localizeRecipeAttachments(remoteJson, remote)
            } else remoteJson
            applyRemote(type, localizedJson)
            // The sync state stores the downloaded JSON, not the attachment-localized form applied
            // locally.
            dao.upsertSyncState(item.toState(type, remoteJson))
            pulled++
        }

        // A read-only folder still gets a full pull; the final flag reports that nothing was
        // pushed.
        if (!capabilities.canWrite) {
            return VaultSyncResult(pulled, pushed, conflicts, true)
        }

        // Delete legacy obsolete recipes before repairing recipe titles
        for (id in legacyObsoleteRecipeIds(dao.allRecipes().map { json.decodeFromString<Recipe>(it.json) })) {
            dao.deleteRecipe(id, System.currentTimeMillis())
        }
        // Keep one recipe per repaired title and delete the others
        for (plan in planRecipeTitleRepairs(dao.allRecipes().map { json.decodeFromString<Recipe>(it.json) })) {
            dao.upsertRecipe(plan.keeper.toRecord(true))
            plan.removeRecipeIds.forEach { id ->
                dao.deleteRecipe(id, System.currentTimeMillis())
            }
        }
        // Tombstones are pushed before records.
        val dirtyTombstones = dao.dirtyTombstones().sortedWith(
            compareBy({ it.entityType }, { it.entityId }),
        )
        for (tombstone in dirtyTombstones) {
            // Entries with an unknown type name are skipped and stay dirty.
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
            val uploaded = provider.upsert(
                key,
                bytes,
                JSON_MIME,
                remote[key],
            )
            // A record is marked clean only after its upload returns, so a failed upload leaves it
            // dirty for the next pass.
            dao.upsertTombstone(tombstone.copy(dirty = false))
            dao.upsertSyncState(uploaded.toState(type, bytes.decodeToString()))
            pushed++
        }

        for (recipe in dao.dirtyRecipes().sortedBy { it.id }) {
            val key = RemoteKey(EntityType.RECIPE, recipe.id)
            // A remote deletion suppresses the push; the local edit was already handled in the
            // tombstone pass.
            if (key.type to key.entityId in tombstoned) {
                continue
            }
            // The stored recipe JSON is converted before upload, and the sync state records this
            // converted form.
            val plainJson = recipeWireJson(recipe.json)
            val uploaded = provider.upsert(
                key,
                plainJson.encodeToByteArray(),
                JSON_MIME,
                remote[key],
            )
            dao.upsertRecipe(recipe.copy(dirty = false))
            dao.upsertSyncState(uploaded.toState(EntityType.RECIPE, plainJson))
            uploadRecipeAttachments(recipe, remote)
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

    private companion object {
        const val JSON_MIME = "application/json"
        val SYNCABLE_TYPES = setOf(
            EntityType.RECIPE,
            EntityType.MEAL,
            EntityType.SHOPPING,
        )
    }
}
