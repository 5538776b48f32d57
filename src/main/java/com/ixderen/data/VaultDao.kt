/*
 * Declares the vault's storage operations: upserts and an insert, one-shot reads, Flows that emit
 * again when the data changes, and bulk clear or mark-dirty updates. Two default bodies combine
 * these. A provider change clears the sync state and then marks every recipe, meal plan, shopping
 * item and tombstone dirty. A recipe deletion removes the row and records a tombstone. The dirty
 * queries return the rows flagged for upload.
 */
package com.ixderen.data

import kotlinx.coroutines.flow.Flow

/**
 * The vault's queries; VaultDao_Impl runs them, and the two bodies here inside one transaction.
 */
interface VaultDao {
    suspend fun upsertRecipe(record: RecipeRecord)
    suspend fun upsertMealPlan(record: MealPlanRecord)
    suspend fun upsertShoppingItems(records: List<ShoppingItemRecord>)
    suspend fun upsertShoppingItem(record: ShoppingItemRecord)
    suspend fun upsertTombstone(tombstone: TombstoneEntity)
    suspend fun upsertSyncState(state: SyncStateEntity)
    suspend fun insertConflict(conflict: ConflictEntity)
    suspend fun upsertDriveImport(record: DriveImportRecord)

    /** Forgets every remote id and marks everything dirty, so all of it uploads to the new provider. */
    suspend fun prepareForSyncProviderChange() {
        // Sync state is cleared first, so no row keeps a remote id from the old provider.
        clearSyncState()
        markAllRecipesDirty()
        markAllMealPlanDirty()
        markAllShoppingItemsDirty()
        markAllTombstonesDirty()
    }

    /** Removes the recipe and leaves a dirty tombstone, so the deletion syncs. */
    suspend fun deleteRecipe(id: String, now: Long) {
        deleteRecipeRecord(id)
        // The tombstone is keyed by the type "recipe" and the id, with now as its time. Deleting
        // again upserts and replaces it.
        upsertTombstone(TombstoneEntity("recipe", id, now))
    }

    fun observeRecipes(): Flow<List<RecipeRecord>>
    suspend fun recipe(id: String): RecipeRecord?
    suspend fun allRecipes(): List<RecipeRecord>
    /**
     * Null when no stored recipe has that source hash.
     */
    suspend fun recipeBySourceHash(hash: String): RecipeRecord?
    suspend fun recipesByTitle(title: String): List<RecipeRecord>
    fun searchRecipes(query: String): Flow<List<RecipeRecord>>
    fun observeMealPlan(): Flow<List<MealPlanRecord>>
    fun observeShoppingItems(listId: String): Flow<List<ShoppingItemRecord>>
    suspend fun dirtyTombstones(): List<TombstoneEntity>
    suspend fun dirtyRecipes(): List<RecipeRecord>
    suspend fun dirtyMealPlan(): List<MealPlanRecord>
    suspend fun dirtyShoppingItems(): List<ShoppingItemRecord>
    suspend fun syncState(type: String, id: String): SyncStateEntity?
    fun observeConflicts(): Flow<List<ConflictEntity>>
    suspend fun driveImport(remoteFileId: String): DriveImportRecord?
    suspend fun driveImports(): List<DriveImportRecord>
    /**
     * Null when no import is waiting for review.
     */
    suspend fun nextDriveImportForReview(): DriveImportRecord?
    fun observeDriveImportsForReview(): Flow<List<DriveImportRecord>>
    suspend fun driveImportCount(status: String): Int
    suspend fun deleteRecipeRecord(id: String)
    suspend fun deleteMealPlanRecord(id: String)
    suspend fun deleteShoppingItemRecord(id: String)
    suspend fun clearSyncState()
    suspend fun markAllRecipesDirty()
    suspend fun markAllMealPlanDirty()
    suspend fun markAllShoppingItemsDirty()
    suspend fun markAllTombstonesDirty()
    suspend fun resolveConflict(id: String)
    suspend fun clearDriveImports()
    suspend fun deleteDriveImport(remoteFileId: String)
}
