/*
 * Holds the state for a recipe vault screen. Recipe search results, the meal plan, the shopping
 * list and a summary of server imports awaiting review are read from the repository and exposed as
 * StateFlows. Imports run through one state machine in importState: file URIs wait in pendingUris
 * and are handled one at a time, moving from Processing to Review, ExactDuplicate or Error.
 * installReviewed, dismissImport or retryImport then pull the next queued file. Pasted text and
 * server-review imports share importJob and importState with that queue, and edits to recipes,
 * meals and shopping items call onDataChanged after the repository write returns.
 */
package com.ixderen.ui

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixderen.data.VaultRepository
import com.ixderen.domain.IngredientQuantity
import com.ixderen.domain.MealPlanEntry
import com.ixderen.domain.MealSlot
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import com.ixderen.domain.ShoppingItem
import com.ixderen.importer.ExtractionProgress
import com.ixderen.importer.ImportCoordinator
import com.ixderen.importer.ImportResult
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * onDataChanged runs after successful writes; the factory defaults it to a no-op.
 */
class VaultViewModel(
    private val repository: VaultRepository,
    private val importer: ImportCoordinator,
    private val onDataChanged: () -> Unit,
) : ViewModel() {
    /**
     * flatMapLatest drops the previous repository search when the text changes, so results from an
     * older query cannot overwrite newer ones.
     */
    val query = MutableStateFlow("")
    val recipes = query.flatMapLatest { repository.recipes(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val mealPlan = repository.mealPlan()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val shoppingItems = repository.shoppingItems()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * summarizeDriveReviews is re-run on each emission; collectors see a default
     * DriveReviewSummary() until then.
     */
    val driveReviewSummary = repository.driveImportsForReview()
        .map { imports -> summarizeDriveReviews(imports) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DriveReviewSummary())

    /**
     * Idle means no import is showing; importFiles starts work only from Idle.
     */
    private val _importState = MutableStateFlow<ImportUiState>(ImportUiState.Idle)
    val importState: StateFlow<ImportUiState> = _importState
    /**
     * Files waiting their turn; retryImport puts a failed file back at the front.
     */
    private val pendingUris = ArrayDeque<Uri>()
    // The file whose import failed, for the error dialog's "Try again" and "Delete file".
    private var failedUri: Uri? = null
    /**
     * Holds only the most recently launched import job, which is the one cancelImports and
     * importPastedText cancel.
     */
    private var importJob: Job? = null
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /**
     * ACTION_SEND prefers non-blank EXTRA_TEXT and falls back to EXTRA_STREAM only when the text
     * is missing or blank; a null intent or any other action is ignored.
     */
    fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data?.let(::importUri)
            Intent.ACTION_SEND -> {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf(String::isNotBlank)?.let(::importPastedText)
                    ?: IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                        ?.let(::importUri)
            }
        }
    }

    fun importUri(uri: Uri) = importFiles(listOf(uri))

    /**
     * Files are appended; if an import is already showing, they wait until that one is resolved
     * and processNextFile runs. For example, if two files are picked while Idle, the first starts
     * and the second stays queued until install or dismiss.
     */
    fun importFiles(uris: List<Uri>) {
        pendingUris += uris
        if (_importState.value is ImportUiState.Idle) {
            processNextFile()
        }
    }

    /**
     * Pasted text bypasses the queue and does not check Idle: it cancels whatever importJob is
     * running and replaces it, while queued files stay queued.
     */
    fun importPastedText(text: String) {
        importJob?.cancel()
        importJob = viewModelScope.launch {
            _importState.value = ImportUiState.Processing(
                ExtractionProgress("Pasted recipe", 0, 0, "Reading recipe text…"),
            )
            acceptResult(importer.fromPastedText(text))
        }
    }

    private fun processNextFile() {
        // An empty queue is how the state machine returns to Idle.
        val uri = pendingUris.removeFirstOrNull()
        if (uri == null) {
            _importState.value = ImportUiState.Idle
            return
        }
        importJob = viewModelScope.launch {
            _importState.value = ImportUiState.Processing(
                ExtractionProgress(uri.lastPathSegment ?: "Recipe file", 0, 0, "Opening file…"),
            )
            // Each progress report from the importer replaces the Processing state.
            val result = importer.fromUri(uri) { progress ->
                _importState.value = ImportUiState.Processing(progress)
            }
            // failedUri is set only for a failure and cleared otherwise, so retry and delete act
            // on this file alone.
            failedUri = uri.takeIf { result is ImportResult.Failed }
            acceptResult(result)
        }
    }

    /**
     * The Review state carries the sameTitle lookup so the UI can offer replacement; remoteFileId
     * is passed only for server imports and is null for files and pasted text.
     */
    private suspend fun acceptResult(result: ImportResult, remoteFileId: String? = null) {
        when (result) {
            is ImportResult.Ready -> _importState.value = ImportUiState.Review(
                result.draft,
                repository.sameTitle(result.draft.recipe.title),
                remoteFileId,
            )
            is ImportResult.ExactDuplicate -> _importState.value = ImportUiState.ExactDuplicate(result.title)
            is ImportResult.Failed -> _importState.value = ImportUiState.Error(result.displayName, result.message)
        }
    }

    fun installReviewed(recipe: Recipe, replaceId: String? = null) {
        // This does nothing unless a Review is showing; the edited recipe replaces the draft's
        // recipe.
        val current = _importState.value as? ImportUiState.Review ?: return
        importJob = viewModelScope.launch {
            runCatching {
                importer.install(current.draft.copy(recipe = recipe), replaceId)
                // A server file is recorded against replaceId when it replaces an existing recipe,
                // and otherwise against the new recipe's id.
                current.remoteFileId?.let { remoteFileId ->
                    repository.markDriveImportInstalled(remoteFileId, replaceId ?: recipe.id)
                }
            }.onSuccess {
                _message.value = "${recipe.title} installed"
                _importState.value = ImportUiState.Idle
                onDataChanged()
            }.onFailure { error ->
                // A cancelled install stays cancelled; cancelImports has already set Idle.
                if (error is CancellationException) throw error
                _importState.value = ImportUiState.Error(
                    recipe.title,
                    error.message ?: "Recipe could not be installed.",
                )
                // The queue pauses on failure; dismissing the Error dialog resumes it.
                return@launch
            }
            processNextFile()
        }
    }

    fun reviewNextDriveImport() {
        // Runs only from Idle, so it never interrupts a file import in progress.
        if (_importState.value !is ImportUiState.Idle) return
        importJob = viewModelScope.launch {
            val item = repository.nextDriveImportForReview()
            if (item == null) {
                _message.value = "No server recipes are waiting for review"
                return@launch
            }
            // A null localPath, or a path that is not an existing regular file, leads to the error
            // below.
            val file = item.localPath?.let(::File)?.takeIf(File::isFile)
            if (file == null) {
                _importState.value = ImportUiState.Error(
                    item.displayName,
                    "The downloaded server copy is missing. Tap Sync now to download it again.",
                )
                return@launch
            }

            _importState.value = ImportUiState.Processing(
                ExtractionProgress(item.displayName, 0, 0, "Opening downloaded server recipe…"),
            )
            val result = importer.fromDriveFile(
                file = file,
                displayName = item.displayName,
                sourceMimeType = item.mimeType,
                remoteFileId = item.remoteFileId,
            ) { progress ->
                _importState.value = ImportUiState.Processing(progress)
            }
            // An identical recipe already exists; record the server file as installed against it.
            if (result is ImportResult.ExactDuplicate) {
                repository.markDriveImportInstalled(item.remoteFileId, result.existingRecipeId)
            }
            // Passing remoteFileId lets a later installReviewed mark the server file as installed.
            acceptResult(result, item.remoteFileId)
        }
    }

    /**
     * failedUri is cleared before the next file starts, so an older failure cannot be retried
     * later; processNextFile either starts the next file or sets Idle.
     */
    fun dismissImport() {
        failedUri = null
        _importState.value = ImportUiState.Idle
        processNextFile()
    }

    /**
     * Clearing the queue stops further files. failedUri is not cleared here.
     */
    fun cancelImports() {
        importJob?.cancel()
        pendingUris.clear()
        _importState.value = ImportUiState.Idle
    }

    fun clearMessage() { _message.value = null }

    fun showMessage(text: String) { _message.value = text }

    fun retryImport() {
        // A failed file is read again before the rest of the queue; other errors just close.
        failedUri?.let(pendingUris::addFirst)
        // addFirst must run before dismissImport, because dismissImport's processNextFile takes
        // the head of the queue.
        dismissImport()
    }

    fun deleteImportFile() {
        // The failed file is deleted where it lives, and the queue moves on.
        val uri = failedUri
        dismissImport()
        // If the error was not a file failure, there is nothing to delete, but the queue has still
        // moved on.
        uri ?: return
        viewModelScope.launch {
            _message.value = if (importer.deleteSource(uri)) "File deleted" else "The file could not be deleted"
        }
    }

    fun saveRecipe(recipe: Recipe) = viewModelScope.launch {
        // The timestamp is set here, so every edit, including toggleFavorite, gets a fresh
        // updatedAtEpochMillis.
        repository.saveRecipe(recipe.copy(updatedAtEpochMillis = System.currentTimeMillis()))
        onDataChanged()
        _message.value = "Recipe updated"
    }

    fun toggleFavorite(recipe: Recipe) = saveRecipe(recipe.copy(favorite = !recipe.favorite))

    fun deleteRecipe(recipe: Recipe) = viewModelScope.launch {
        repository.deleteRecipe(recipe.id)
        onDataChanged()
        _message.value = "${recipe.title} deleted"
    }

    fun addMeal(
        date: LocalDate,
        slot: MealSlot,
        recipe: Recipe?,
        customTitle: String,
        targetServings: Rational,
        multiplier: Rational,
    ) = viewModelScope.launch {
        repository.saveMealPlan(
            MealPlanEntry(
                dateIso = date.toString(), slot = slot, recipeId = recipe?.id,
                customTitle = customTitle.ifBlank { recipe?.title ?: "" },
                targetServings = targetServings, batchMultiplier = multiplier,
            ),
        )
        onDataChanged()
        // The message shows month/day without the year.
        _message.value = "Meal added to ${date.monthValue}/${date.dayOfMonth}"
    }

    fun deleteMeal(entry: MealPlanEntry) = viewModelScope.launch {
        repository.deleteMealPlan(entry.id)
        onDataChanged()
    }

    fun generateShoppingList(month: YearMonth) = viewModelScope.launch {
        // All recipes and meals as stored, not the search-filtered or cached lists; a meal with no
        // recipeId is dropped by mapNotNull.
        val byId = repository.recipes().first().associateBy(Recipe::id)
        val selected = repository.mealPlan().first()
            .filter { it.dateIso.startsWith(month.toString()) }
            .mapNotNull { plan -> byId[plan.recipeId]?.let { it to it.scaleFactor(plan.targetServings, plan.batchMultiplier) } }
        if (selected.isEmpty()) {
            // Turns the enum name, such as MARCH, into March.
            _message.value = "No planned recipes in ${month.month.name.lowercase().replaceFirstChar { it.uppercase() }}"
            return@launch
        }
        // aggregateShopping combines the scaled ingredients, and the result is written as new
        // shopping items.
        repository.saveShoppingItems(repository.aggregateShopping(selected))
        onDataChanged()
        // The count is the number of planned meals with a found recipe, not the number of distinct
        // recipes.
        _message.value = "Shopping items added from ${selected.size} planned meals"
    }

    fun addShoppingItem(name: String, quantity: IngredientQuantity?, unit: String) = viewModelScope.launch {
        repository.saveShoppingItem(ShoppingItem(name = name, quantity = quantity, unit = unit))
        onDataChanged()
    }

    fun toggleShoppingItem(item: ShoppingItem) = viewModelScope.launch {
        // Toggling the check mark also stamps the update time.
        repository.saveShoppingItem(item.copy(checked = !item.checked, updatedAtEpochMillis = System.currentTimeMillis()))
        onDataChanged()
    }

    fun deleteShoppingItem(item: ShoppingItem) = viewModelScope.launch {
        repository.deleteShoppingItem(item.id)
        onDataChanged()
    }

    companion object {
        /**
         * create ignores modelClass and always builds a VaultViewModel, so the unchecked cast only
         * holds when the caller requests that class.
         */
        fun factory(
            repository: VaultRepository,
            importer: ImportCoordinator,
            onDataChanged: () -> Unit = {},
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                VaultViewModel(repository, importer, onDataChanged) as T
        }
    }
}
