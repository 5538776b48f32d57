/*
 * Stores and reads recipes, meal plan entries, shopping items and import records through the DAO,
 * keeping each domain object as a JSON string beside a few plain columns used for lookup. Observed
 * lists are Flows that decode every row again on each emission. Local recipe saves are flagged
 * dirty and remote applies are not, while meal and shopping deletes also write a tombstone with a
 * kind and the current time. It also merges scaled recipe ingredients into shopping lines, keyed
 * by the same normalize function used for the stored title and search columns.
 */
package com.ixderen.data

import com.ixderen.domain.IngredientQuantity
import com.ixderen.domain.MealPlanEntry
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import com.ixderen.domain.ShoppingItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import java.util.Locale

class VaultRepository(
    private val dao: VaultDao,
    val json: Json = Json {
        /**
         * Unknown keys are skipped so JSON with extra fields still decodes, and polymorphic types
         * are tagged with a "kind" field instead of the default discriminator.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
        classDiscriminator = "kind"
    }
) {
    fun recipes(query: String = ""): Flow<List<Recipe>> {
        // A whitespace-only query counts as blank and observes every recipe; any other query is
        // normalized so it matches searchText, which is normalized the same way when written.
        val flow = if (query.isBlank()) dao.observeRecipes() else dao.searchRecipes(normalize(query))
        return flow.map { rows -> rows.map(::decodeRecipe) }
    }

    suspend fun recipe(id: String): Recipe? = dao.recipe(id)?.let(::decodeRecipe)

    suspend fun duplicateByHash(hash: String): Recipe? = dao.recipeBySourceHash(hash)?.let(::decodeRecipe)

    suspend fun sameTitle(title: String): List<Recipe> = dao.recipesByTitle(normalize(title)).map(::decodeRecipe)

    // True only when a sync state row exists for this recipe and it carries a remote file id.
    suspend fun hasRemoteRecipeState(recipeId: String): Boolean =
        dao.syncState("recipe", recipeId)?.remoteFileId != null

    /**
     * Detaches every recipe from the previous sync provider and stores it again as dirty,
     * so it is uploaded to the new provider.
     */
    suspend fun prepareForSyncProviderChange() {
        // Recipes are read and decoded before the DAO step, so the rewrite below works from the
        // rows as they were beforehand.
        val recipes = dao.allRecipes().map(::decodeRecipe)
        dao.prepareForSyncProviderChange()
        // Each recipe loses its remote file id and gets a fresh timestamp, so the rewritten row is
        // newer than any earlier copy.
        recipes.forEach { recipe ->
            dao.upsertRecipe(
                recipe.copy(
                    source = recipe.source.copy(remoteFileId = null),
                    updatedAtEpochMillis = System.currentTimeMillis()
                ).toRecord(dirty = true)
            )
        }
    }

    suspend fun saveRecipe(recipe: Recipe) {
        dao.upsertRecipe(recipe.toRecord(dirty = true))
    }

    // Stored clean because it came from the remote side, unlike saveRecipe which marks the row
    // dirty.
    suspend fun applyRemoteRecipe(recipe: Recipe) {
        dao.upsertRecipe(recipe.toRecord(dirty = false))
    }

    suspend fun deleteRecipe(id: String) {
        dao.deleteRecipe(id, System.currentTimeMillis())
    }

    fun mealPlan(): Flow<List<MealPlanEntry>> = dao.observeMealPlan().map { rows ->
        rows.map { json.decodeFromString(MealPlanEntry.serializer(), it.json) }
    }

    suspend fun saveMealPlan(entry: MealPlanEntry) =
        dao.upsertMealPlan(MealPlanRecord(entry.id, entry.dateIso, json.encodeToString(MealPlanEntry.serializer(), entry), entry.updatedAtEpochMillis))

    suspend fun deleteMealPlan(id: String) {
        dao.deleteMealPlanRecord(id)
        // The tombstone is written after the row is removed and uses kind "meal"; shopping deletes
        // use "shopping".
        dao.upsertTombstone(TombstoneEntity("meal", id, System.currentTimeMillis()))
    }

    fun shoppingItems(listId: String = "default"): Flow<List<ShoppingItem>> = dao.observeShoppingItems(listId).map { rows ->
        rows.map { json.decodeFromString(ShoppingItem.serializer(), it.json) }
    }

    suspend fun saveShoppingItem(item: ShoppingItem) = dao.upsertShoppingItem(item.toRecord())

    suspend fun saveShoppingItems(items: List<ShoppingItem>) = dao.upsertShoppingItems(items.map { it.toRecord() })

    suspend fun deleteShoppingItem(id: String) {
        dao.deleteShoppingItemRecord(id)
        dao.upsertTombstone(TombstoneEntity("shopping", id, System.currentTimeMillis()))
    }

    fun conflicts(): Flow<List<ConflictEntity>> = dao.observeConflicts()

    suspend fun driveImport(fileId: String): DriveImportRecord? = dao.driveImport(fileId)

    suspend fun driveImports(): List<DriveImportRecord> = dao.driveImports()

    suspend fun saveDriveImport(record: DriveImportRecord) = dao.upsertDriveImport(record)

    suspend fun clearDriveImports() = dao.clearDriveImports()

    suspend fun deleteDriveImport(fileId: String) = dao.deleteDriveImport(fileId)

    suspend fun markDriveImportInstalled(fileId: String, recipeId: String) {
        // Does nothing if no import record exists for the file; otherwise it is marked INSTALLED,
        // linked to the recipe and its message cleared.
        val existing = dao.driveImport(fileId) ?: return
        dao.upsertDriveImport(
            existing.copy(
                recipeId = recipeId,
                status = DriveImportStatus.INSTALLED,
                message = null,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
    }

    suspend fun nextDriveImportForReview(): DriveImportRecord? = dao.nextDriveImportForReview()

    fun driveImportsForReview(): Flow<List<DriveImportRecord>> = dao.observeDriveImportsForReview()

    suspend fun driveImportCount(status: String): Int = dao.driveImportCount(status)

    private fun decodeRecipe(record: RecipeRecord): Recipe = json.decodeFromString(Recipe.serializer(), record.json)

    // searchText joins the title, description, tags and each ingredient's name, unit and
    // preparation, then normalizes the whole string; normalizedTitle lets sameTitle match titles
    // regardless of case and spacing.
    private fun Recipe.toRecord(dirty: Boolean): RecipeRecord = RecipeRecord(
        id = id,
        title = title,
        normalizedTitle = normalize(title),
        searchText = normalize(listOf(title, description, tags.joinToString(" "), ingredients.joinToString(" ") { "${it.name} ${it.unit} ${it.preparation}" }).joinToString(" ")),
        sourceHash = source.sha256,
        json = json.encodeToString(Recipe.serializer(), this),
        favorite = favorite,
        updatedAtEpochMillis = updatedAtEpochMillis,
        dirty = dirty
    )

    private fun ShoppingItem.toRecord(): ShoppingItemRecord = ShoppingItemRecord(
        id = id,
        listId = listId,
        checked = checked,
        normalizedName = normalize(name),
        json = json.encodeToString(ShoppingItem.serializer(), this),
        updatedAtEpochMillis = updatedAtEpochMillis
    )

    // Each ingredient is first scaled by its recipe's factor, then grouped by normalized name and
    // unit. For example, 1/2 cup flour at scale 2 plus 1 cup "Flour " at scale 1 fall into the
    // group flour/cup and become one Exact 2 line listing both recipe ids. If any occurrence in a
    // group has no quantity or a non-exact one, the group stays as one item per occurrence.
    fun aggregateShopping(recipes: List<Pair<Recipe, Rational>>): List<ShoppingItem> {
        data class Key(val name: String, val unit: String)
        return recipes.flatMap { (recipe, scale) ->
            recipe.ingredients.map { it.copy(quantity = it.quantity?.scaledBy(scale)) to recipe }
        }.groupBy { (ingredient, _) -> Key(normalize(ingredient.name), normalize(ingredient.unit)) }.flatMap { (_, occurrences) ->
            val quantities = occurrences.mapNotNull { it.first.quantity }
            // Only merge into one line when every occurrence has an exact quantity.
            if (quantities.size == occurrences.size && quantities.all { it is IngredientQuantity.Exact }) {
                // The merged line takes its name and unit from the first occurrence, keeping that
                // occurrence's original casing.
                listOf(ShoppingItem(name = occurrences.first().first.name, quantity = IngredientQuantity.Exact(quantities.filterIsInstance<IngredientQuantity.Exact>().fold(Rational.ZERO) { total, exact -> total.plus(exact.value) }), unit = occurrences.first().first.unit, sourceRecipeIds = occurrences.map { it.second.id }.toSet()))
            } else occurrences.map { (ingredient, recipe) -> ShoppingItem(name = ingredient.name, quantity = ingredient.quantity, unit = ingredient.unit, sourceRecipeIds = setOf(recipe.id)) }
        }
    }

    companion object {
        /**
         * Lowercases with Locale.US so results don't depend on the device locale, then trims and
         * collapses whitespace runs, turning "  Olive   OIL\t" into "olive oil".
         */
        fun normalize(value: String): String = value
            .lowercase(Locale.US)
            .trim()
            .replace(Regex("\\s+"), " ")
    }
}
