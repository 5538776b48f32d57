package com.ixderen.sync

import com.ixderen.data.MealPlanRecord
import com.ixderen.data.ShoppingItemRecord
import com.ixderen.data.VaultDao
import com.ixderen.data.VaultRepository
import com.ixderen.domain.MealPlanEntry
import com.ixderen.domain.Recipe
import com.ixderen.domain.ShoppingItem
import kotlinx.serialization.json.Json

class VaultSyncEngine(
    private val dao: VaultDao,
    private val json: Json,
) {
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

    /**
     * Returns the stored JSON only while the local record is dirty, otherwise null. Recipes are
     * read by id; meal and shopping entries are found by scanning their dirty lists. Other types
     * never have a snapshot.
     */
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
        insertConflict(type, id, localSnapshot, tombstoneJson, remote)
        when (type) {
            EntityType.RECIPE -> {
                val recipe = json.decodeFromString(Recipe.serializer(), localSnapshot)
                dao.upsertRecipe(
                    recipe.copy(
                        id = deterministicConflictId(type, id, localSnapshot, tombstoneJson),
                        title = "${recipe.title} (recovered)",
                        updatedAtEpochMillis = System.currentTimeMillis(),
                        sourceRecipeId = id,
                    ).toRecord(dirty = true),
                )
            }
            EntityType.MEAL -> {
                val meal = json.decodeFromString(MealPlanEntry.serializer(), localSnapshot)
                    .copy(id = deterministicConflictId(type, id, localSnapshot, tombstoneJson), updatedAtEpochMillis = System.currentTimeMillis())
                dao.upsertMealPlan(MealPlanRecord(meal.id, meal.dateIso, json.encodeToString(MealPlanEntry.serializer(), meal), meal.updatedAtEpochMillis, true))
            }
            EntityType.SHOPPING -> {
                val item = json.decodeFromString(ShoppingItem.serializer(), localSnapshot)
                    .copy(id = deterministicConflictId(type, id, localSnapshot, tombstoneJson), updatedAtEpochMillis = System.currentTimeMillis())
                // The name is normalized the same way the repository does it, so this copy is
                // stored like any other shopping item.
                dao.upsertShoppingItem(ShoppingItemRecord(item.id, item.listId, item.checked, VaultRepository.normalize(item.name), json.encodeToString(ShoppingItem.serializer(), item), item.updatedAtEpochMillis, true))
            }
            else -> Unit
        }
        // This runs after the copy is written under a different id, so only the original id is
        // removed and the edits survive.
        deleteLocalRecord(type, id)
        // Each call counts as one conflict.
        return 1
    }

    private suspend fun preserveConcurrentLocal(
        type: EntityType,
        id: String,
        localSnapshot: String,
        remoteSnapshot: String,
        remote: RemoteObject,
    ): Int {
        // The conflict is always recorded, but only recipes also get a conflict copy. Meal and
        // shopping edits are not copied, and the local record is not deleted here.
        insertConflict(type, id, localSnapshot, remoteSnapshot, remote)
        if (type == EntityType.RECIPE) {
            val recipe = json.decodeFromString(Recipe.serializer(), localSnapshot)
            dao.upsertRecipe(
                recipe.copy(
                    id = deterministicConflictId(type, id, localSnapshot, remoteSnapshot),
                    title = "${recipe.title} (conflict copy)",
                    updatedAtEpochMillis = System.currentTimeMillis(),
                    sourceRecipeId = id,
                ).toRecord(dirty = true),
            )
        }
        return 1
    }

    companion object
}
