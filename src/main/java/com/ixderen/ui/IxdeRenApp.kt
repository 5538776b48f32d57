/*
 * Root Compose screen of the vault app. It collects the view model's flows into state and keeps
 * the tab, the selected recipe id and the dialog flags in saveable state. It builds a scaffold
 * that has a bottom navigation bar and passes everything to VaultContent, which chooses the screen
 * to show. Dialogs are layered on top: add and paste (cookbook-manager mode only), a one-time
 * welcome dialog stored in shared preferences, a prompt to review remote imports, and one dialog
 * chosen by the view model's ImportUiState. When the window is wider than it is tall, the snackbar
 * moves from the scaffold into the content.
 */
package com.ixderen.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixderen.domain.MealPlanEntry
import com.ixderen.domain.Recipe
import com.ixderen.domain.ShoppingItem
import com.ixderen.sync.DeviceSyncMode
import com.ixderen.sync.SyncConfiguration
import com.ixderen.sync.SyncProviderType

/**
 * Passed to the Word picker so that the system document picker offers only .docx files.
 */
private const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

/**
 * Performs no sync work itself: the sync callbacks are only forwarded through VaultContent to the
 * settings screen, and its "Review now" button calls the view model directly.
 */
@Composable
fun IxdeRenApp(
    viewModel: VaultViewModel,
    syncConfiguration: SyncConfiguration,
    onConnectDrive: () -> Unit,
    onConnectUnraid: (String, String, String, DeviceSyncMode) -> Unit,
    onChangeDeviceMode: (DeviceSyncMode) -> Unit,
    onDisconnect: () -> Unit,
    onSyncNow: () -> Unit,
) {
    // Each flow is collected only while the lifecycle is at least STARTED, so these values stop
    // updating while the app is in the background.
    val recipes by viewModel.recipes.collectAsStateWithLifecycle()
    val meals by viewModel.mealPlan.collectAsStateWithLifecycle()
    val shopping by viewModel.shoppingItems.collectAsStateWithLifecycle()
    val driveReviewSummary by viewModel.driveReviewSummary.collectAsStateWithLifecycle()
    val importState by viewModel.importState.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    // One host state is shared by the scaffold and VaultContent, and only one of them renders a
    // SnackbarHost at a time, chosen by the expanded flag.
    val snackbarHostState = remember { SnackbarHostState() }
    // Saveable state survives rotation and process recreation. The recipe is kept as an id rather
    // than a Recipe and is looked up again in the current list on each composition.
    var destination by rememberSaveable { mutableStateOf(VaultDestination.RECIPES) }
    var selectedRecipeId by rememberSaveable { mutableStateOf<String?>(null) }
    var showAddMenu by rememberSaveable { mutableStateOf(false) }
    var showPasteDialog by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // Remembered so the preferences are looked up once, not on every recomposition.
    val onboardingPrefs = remember {
        context.getSharedPreferences("vault_onboarding", Context.MODE_PRIVATE)
    }
    // Falls back to the older drive_intro_seen key. For example, if welcome_seen is missing and
    // drive_intro_seen is true, the result is true and the welcome dialog never appears.
    var welcomeSeen by rememberSaveable {
        mutableStateOf(
            onboardingPrefs.getBoolean(
                "welcome_seen",
                onboardingPrefs.getBoolean("drive_intro_seen", false)
            )
        )
    }
    // The review total that was last shown to the user. The prompt reappears only when the total
    // grows past it. This value lives only in saved state, not in preferences, so a fresh start
    // resets it to 0.
    var promptedDriveReviewCount by rememberSaveable { mutableStateOf(0) }
    // Only the Unraid WebDAV provider changes the label; any other provider is labelled "Drive".
    val connectedRemoteLabel =
        if (syncConfiguration.provider == SyncProviderType.UNRAID_WEBDAV) "Unraid" else "Drive"

    // Both pickers hand their results to importFiles. Cancelling the picker gives an empty list,
    // which is ignored.
    val wordPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) viewModel.importFiles(uris)
    }
    val pdfPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) viewModel.importFiles(uris)
    }

    // Keyed on the message. showSnackbar suspends until the snackbar is dismissed or times out,
    // and clearMessage runs only after that. If a new message arrives first, the effect restarts,
    // which cancels the snackbar on screen and skips its clear.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    // Drop the selection once the selected recipe is no longer in the library.
    LaunchedEffect(recipes, selectedRecipeId) {
        // This happens, for example, when a recipe is deleted or removed by sync while its detail
        // screen is open.
        if (
            selectedRecipeId != null &&
            recipes.none { it.id == selectedRecipeId }
        ) {
            selectedRecipeId = null
        }
    }

    // BoxWithConstraints provides the available width and height used to pick the layout.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Compares shape only, not size. For example, 800dp by 400dp is expanded and 400dp by
        // 800dp is not.
        val expanded = maxWidth > maxHeight
        // Null when nothing is selected or the id is no longer in the list. That also covers the
        // frame before the effect above clears a stale id.
        val selectedRecipe = recipes.firstOrNull { it.id == selectedRecipeId }
        // The scaffold's inner padding is passed down as contentPadding, so screens do not draw
        // under the navigation bar.
        Scaffold(
            // Wide layouts show the snackbar inside the content instead.
            snackbarHost = { if (!expanded) SnackbarHost(hostState = snackbarHostState) },
            bottomBar = {
                if (selectedRecipe == null) {
                    // Hidden while a recipe detail is open. Back from the detail screen clears the
                    // selection and brings the bar back.
                    NavigationBar {
                        // Tabs appear in the declaration order of the enum entries.
                        VaultDestination.entries.forEach { item ->
                            NavigationBarItem(
                                selected = item == destination,
                                onClick = { destination = item },
                                icon = { Icon(item.icon, contentDescription = null) },
                                label = { Text(item.label) },
                            )
                        }
                    }
                }
            },
        ) { padding ->
            VaultContent(
                modifier = Modifier.fillMaxSize(),
                destination = destination,
                recipes = recipes,
                meals = meals,
                shopping = shopping,
                selectedRecipe = selectedRecipe,
                viewModel = viewModel,
                onSelectRecipe = { selectedRecipeId = it.id },
                onBack = { selectedRecipeId = null },
                onAdd = { showAddMenu = true },
                snackbar = snackbarHostState,
                expanded = expanded,
                contentPadding = padding,
                syncConfiguration = syncConfiguration,
                driveReviewSummary = driveReviewSummary,
                onConnectDrive = onConnectDrive,
                onConnectUnraid = onConnectUnraid,
                onChangeDeviceMode = onChangeDeviceMode,
                onDisconnect = onDisconnect,
                onSyncNow = onSyncNow,
                onReviewDriveImports = viewModel::reviewNextDriveImport,
            )
        }
    }

    // The flag alone is not enough. If the device mode changes while showAddMenu is true, the
    // dialog disappears but the flag stays set.
    if (
        syncConfiguration.deviceMode == DeviceSyncMode.COOKBOOK_MANAGER &&
        showAddMenu
    ) {
        // Each option closes the menu before opening the next dialog or picker, so two dialogs are
        // never stacked.
        AddRecipeDialog(
            onDismiss = { showAddMenu = false },
            onPasteRecipe = {
                showAddMenu = false
                showPasteDialog = true
            },
            onWord = {
                showAddMenu = false
                wordPicker.launch(arrayOf(DOCX_MIME))
            },
            onPdf = {
                showAddMenu = false
                pdfPicker.launch(arrayOf("application/pdf"))
            },
        )
    }

    // The paste dialog closes before the text goes to importPastedText. Any resulting progress or
    // review then appears through importState.
    if (
        syncConfiguration.deviceMode == DeviceSyncMode.COOKBOOK_MANAGER &&
        showPasteDialog
    ) {
        PasteRecipeDialog(
            onDismiss = { showPasteDialog = false },
            onImport = { text ->
                showPasteDialog = false
                viewModel.importPastedText(text)
            },
        )
    }

    // Shown only when all three hold: not seen yet, sync disabled, and an empty library. Every way
    // of closing it sets both the saved flag, which hides it right away, and the preference, which
    // is written asynchronously by edit and keeps it hidden after restart. "Set up Drive" also
    // clears the selection and switches to the settings tab, because a selected recipe would
    // otherwise cover that tab with its detail screen.
    if (!welcomeSeen && !syncConfiguration.enabled && recipes.isEmpty()) {
        AlertDialog(
            onDismissRequest = {
                welcomeSeen = true
                onboardingPrefs.edit { putBoolean("welcome_seen", true) }
            },
            title = { Text("Welcome to your Family Recipe Vault") },
            text = {
                Text(
                    buildString {
                        appendLine("This app keeps recipes on your phone even when you're offline.")
                        appendLine()
                        appendLine("To enable adding recipes from your family dishes, you'll need to sign in to your Google Drive Recipe folder once. This will sync automatically in the background from then on.")
                        appendLine()
                        append("You can also just pick recipes from your phone's Downloads folder without signing in.")
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    welcomeSeen = true
                    onboardingPrefs.edit { putBoolean("welcome_seen", true) }
                    selectedRecipeId = null
                    destination = VaultDestination.SETTINGS
                }) { Text("Set up Drive") }
            },
            dismissButton = {
                TextButton(onClick = {
                    welcomeSeen = true
                    onboardingPrefs.edit { putBoolean("welcome_seen", true) }
                }) { Text("Not now") }
            },
        )
    }

    // The Idle check keeps this prompt from stacking over an import dialog. Example: total 3 and
    // last prompted 0 shows it; any button records 3; a later total of 5 shows it again; a drop to
    // 2 stays silent until the total exceeds 3.
    if (
        syncConfiguration.enabled &&
        syncConfiguration.deviceMode == DeviceSyncMode.COOKBOOK_MANAGER &&
        driveReviewSummary.total > promptedDriveReviewCount &&
        importState is ImportUiState.Idle
    ) {
        // Captured so every button records the count the user actually saw, even if the live total
        // changes before the click.
        val reviewCount = driveReviewSummary.total
        AlertDialog(
            onDismissRequest = { promptedDriveReviewCount = reviewCount },
            title = { Text("$connectedRemoteLabel recipes need review") },
            text = {
                val reasonBreakdown = driveReviewSummary.reasonText().takeIf { driveReviewSummary.total > 0 }
                Text(
                    buildString {
                        // Picks singular or plural wording. A count of 1 gives "recipe was"; any
                        // other count gives "recipes were".
                        append(
                            "$reviewCount ${if (reviewCount == 1) "recipe was" else "recipes were"} found on " +
                                "$connectedRemoteLabel and need review before appearing in your library."
                        )
                        // The reason breakdown is appended only when there is one, set off by a
                        // blank line and ending with a period.
                        if (reasonBreakdown != null) {
                            append("\n\nReason breakdown: ")
                            append(reasonBreakdown)
                            append('.')
                        }
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    promptedDriveReviewCount = reviewCount
                    viewModel.reviewNextDriveImport()
                }) { Text("Review now") }
            },
            dismissButton = {
                TextButton(onClick = { promptedDriveReviewCount = reviewCount }) { Text("Not now") }
            },
        )
    }

    // Exactly one import dialog matches the current state, and Idle shows none. The Processing
    // dialog ignores dismiss requests, so back presses and outside taps do nothing; only "Continue
    // in background" calls dismissImport. An Error can be retried or the file deleted, while
    // outside dismissal only dismisses.
    when (val state = importState) {
        ImportUiState.Idle -> Unit
        is ImportUiState.Processing -> AlertDialog(
            onDismissRequest = {},
            title = { Text(state.progress.displayName) },
            text = {
                Column {
                    Text(state.progress.message)
                    LinearProgressIndicator(
                        progress = {
                            if (state.progress.pageCount > 0) {
                                // Fraction done. For example, page 3 of 12 gives 0.25.
                                state.progress.page.toFloat() / state.progress.pageCount
                            } else {
                                // With an unknown page count of 0, the bar stays empty instead of
                                // dividing by zero.
                                0f
                            }
                        },
                    )
                    // The page label appears only when the page count is known.
                    if (state.progress.pageCount > 0) {
                        Text("Page ${state.progress.page} of ${state.progress.pageCount}")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::dismissImport) { Text("Continue in background") }
            },
        )
        is ImportUiState.Review -> ImportReviewDialog(
            state = state,
            onDismiss = viewModel::dismissImport,
            onConfirm = viewModel::installReviewed,
        )
        is ImportUiState.ExactDuplicate -> AlertDialog(
            onDismissRequest = viewModel::dismissImport,
            title = { Text("Import skipped") },
            text = { Text("${state.title} is already in your vault with the same source file.") },
            confirmButton = {
                TextButton(onClick = viewModel::dismissImport) { Text("OK") }
            },
        )
        is ImportUiState.Error -> AlertDialog(
            onDismissRequest = viewModel::dismissImport,
            title = { Text(state.title) },
            text = { Text(state.message) },
            confirmButton = {
                TextButton(onClick = viewModel::retryImport) { Text("Try again") }
            },
            dismissButton = {
                TextButton(onClick = viewModel::deleteImportFile) { Text("Delete file") }
            },
        )
    }
}

/**
 * Chooses the body for the current state. An open recipe takes precedence over the selected tab.
 * Deleting from the detail screen deletes the recipe and then calls onBack to clear the selection.
 * In expanded layouts the library shows a rail and the snackbar host is placed here instead of in
 * the scaffold.
 */
@Composable
internal fun VaultContent(
    modifier: Modifier,
    destination: VaultDestination,
    recipes: List<Recipe>,
    meals: List<MealPlanEntry>,
    shopping: List<ShoppingItem>,
    selectedRecipe: Recipe?,
    viewModel: VaultViewModel,
    onSelectRecipe: (Recipe) -> Unit,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    snackbar: SnackbarHostState,
    expanded: Boolean,
    contentPadding: PaddingValues = PaddingValues(),
    syncConfiguration: SyncConfiguration,
    driveReviewSummary: DriveReviewSummary,
    onConnectDrive: () -> Unit,
    onConnectUnraid: (String, String, String, DeviceSyncMode) -> Unit,
    onChangeDeviceMode: (DeviceSyncMode) -> Unit,
    onDisconnect: () -> Unit,
    onSyncNow: () -> Unit,
    onReviewDriveImports: () -> Unit,
) {
    // The snackbar host is declared after the screen, so it is drawn on top of the content in the
    // same box.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        when {
            // A non-null recipe overrides the destination, so the tab choice is kept for when the
            // user returns from the detail screen.
            selectedRecipe != null -> RecipeDetailScreen(
                recipe = selectedRecipe,
                onBack = onBack,
                onSave = viewModel::saveRecipe,
                onDelete = {
                    viewModel.deleteRecipe(it)
                    onBack()
                },
                onToggleFavorite = viewModel::toggleFavorite,
                contentPadding = contentPadding,
            )
            else -> when (destination) {
                VaultDestination.RECIPES -> {
                    // The query is collected only while the library tab is composed. Edits write
                    // the view model's query value directly.
                    val query by viewModel.query.collectAsStateWithLifecycle()
                    // A null onAdd tells the library screen that adding is not allowed, which
                    // matches the mode check on the add dialog.
                    RecipeLibraryScreen(
                        recipes = recipes,
                        query = query,
                        onQueryChange = { viewModel.query.value = it },
                        onSelectRecipe = onSelectRecipe,
                        onToggleFavorite = viewModel::toggleFavorite,
                        onAdd = if (syncConfiguration.deviceMode == DeviceSyncMode.COOKBOOK_MANAGER) onAdd else null,
                        contentPadding = contentPadding,
                        showRail = expanded,
                    )
                }
                VaultDestination.PLANNER -> PlannerScreen(
                    recipes = recipes,
                    meals = meals,
                    onAddMeal = viewModel::addMeal,
                    onDeleteMeal = viewModel::deleteMeal,
                    contentPadding = contentPadding,
                )
                VaultDestination.SHOPPING -> ShoppingScreen(
                    items = shopping,
                    onAddItem = viewModel::addShoppingItem,
                    onToggle = viewModel::toggleShoppingItem,
                    onDelete = viewModel::deleteShoppingItem,
                    onGenerateFromPlan = viewModel::generateShoppingList,
                    contentPadding = contentPadding,
                )
                VaultDestination.SETTINGS -> SettingsScreen(
                    contentPadding = contentPadding,
                    syncConfiguration = syncConfiguration,
                    driveReviewSummary = driveReviewSummary,
                    onConnectDrive = onConnectDrive,
                    onConnectUnraid = onConnectUnraid,
                    onChangeDeviceMode = onChangeDeviceMode,
                    onDisconnect = onDisconnect,
                    onSyncNow = onSyncNow,
                    onReviewDriveImports = onReviewDriveImports,
                )
            }
        }
        // Pairs with the scaffold's snackbarHost lambda: exactly one host exists in each layout.
        if (expanded) SnackbarHost(hostState = snackbar)
    }
}
