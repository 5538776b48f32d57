/*
 * Lays out the app shell, choosing between a side-by-side layout for wide windows and a phone
 * scaffold with a bottom bar. The choice is made from the width the enclosing BoxWithConstraints
 * measured. Both layouts end in VaultContent with the same callbacks, and differ in the expanded
 * flag, the navigation control and whether Scaffold padding is passed. The caller owns the
 * destination, selected recipe id and add-menu holders. The rail or bottom bar writes the
 * destination, and VaultContent's callbacks write the recipe id and the add-menu flag.
 */
package com.ixderen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixderen.domain.MealPlanEntry
import com.ixderen.domain.Recipe
import com.ixderen.domain.ShoppingItem
import com.ixderen.sync.DeviceSyncMode
import com.ixderen.sync.SyncConfiguration

/**
 * The content of BoxWithConstraints, called with its scope as BoxWithConstraints { content(this) }.
 * The measured maxWidth then drives the layout choice.
 */
internal class IxdeRenAppBoxContent(
    private val viewModel: VaultViewModel,
    private val selectedRecipeIdState: MutableState<String?>,
    private val showAddMenuState: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val syncConfiguration: SyncConfiguration,
    private val onConnectDrive: () -> Unit,
    private val onConnectUnraid: (String, String, String, DeviceSyncMode) -> Unit,
    private val onChangeDeviceMode: (DeviceSyncMode) -> Unit,
    private val onDisconnect: () -> Unit,
    private val onSyncNow: () -> Unit,
    private val destinationState: MutableState<VaultDestination>,
    private val recipesState: State<List<Recipe>>,
    private val mealsState: State<List<MealPlanEntry>>,
    private val shoppingState: State<List<ShoppingItem>>,
    private val driveReviewSummaryState: State<DriveReviewSummary>,
) {
    /**
     * Being an operator invoke, an instance is called like a function, as content(this). The
     * comparison is inclusive, so a maxWidth of 900.dp or exactly 840.dp takes the rail layout and
     * 600.dp takes the scaffold.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
            // Wide screens show a navigation rail beside the content; narrow ones use a scaffold with a bottom bar.
            val wide = scope.maxWidth >= 840.dp
            if (wide) {
                // Reading every State value here subscribes this composable, so a change to any of
                // them recomposes the whole wide branch.
                val selectedDestination = destinationState.value
                val recipes = recipesState.value
                val meals = mealsState.value
                val shopping = shoppingState.value
                // Returns null when no recipe is selected or when no recipe in the current list
                // has that id. In that case VaultContent gets no selected recipe, though the id
                // stays stored in the state.
                val selectedRecipe = recipes.firstOrNull { recipe -> recipe.id == selectedRecipeIdState.value }
                val driveReviewSummary = driveReviewSummaryState.value
                // The rail comes first and takes its own width. VaultContent's weight(1f) then
                // gives it all the remaining horizontal space.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    NavigationRail {
                        // Receives the mutable holders rather than values, so a click writes
                        // straight into the state shared with VaultContent's callbacks.
                        IxdeRenAppRailContent(
                            destinationState = destinationState,
                            selectedRecipeIdState = selectedRecipeIdState,
                        )
                    }
                    // expanded = true tells VaultContent it is in the wide layout. This code only
                    // ever sets the add-menu flag to true, and onBack clears the selection by
                    // setting the id to null. onReviewDriveImports is a method reference bound to
                    // this viewModel instance.
                    VaultContent(
                        modifier = Modifier.weight(1f),
                        destination = selectedDestination,
                        recipes = recipes,
                        meals = meals,
                        shopping = shopping,
                        selectedRecipe = selectedRecipe,
                        viewModel = viewModel,
                        onSelectRecipe = { recipe -> selectedRecipeIdState.value = recipe.id },
                        onBack = { selectedRecipeIdState.value = null },
                        onAdd = { showAddMenuState.value = true },
                        snackbar = snackbar,
                        expanded = true,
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
            } else {
                // Unlike the wide branch, this passes the State holders themselves, so their
                // values are read inside IxdeRenAppPhoneContent rather than here.
                Scaffold(
                    bottomBar = {
                        IxdeRenAppBottomBar(
                            destinationState = destinationState,
                            selectedRecipeIdState = selectedRecipeIdState,
                        )
                    },
                    snackbarHost = { SnackbarHost(snackbar) },
                ) { contentPadding ->
                    IxdeRenAppPhoneContent(
                        contentPadding = contentPadding,
                        viewModel = viewModel,
                        selectedRecipeIdState = selectedRecipeIdState,
                        showAddMenuState = showAddMenuState,
                        snackbar = snackbar,
                        syncConfiguration = syncConfiguration,
                        onConnectDrive = onConnectDrive,
                        onConnectUnraid = onConnectUnraid,
                        onChangeDeviceMode = onChangeDeviceMode,
                        onDisconnect = onDisconnect,
                        onSyncNow = onSyncNow,
                        destinationState = destinationState,
                        recipesState = recipesState,
                        mealsState = mealsState,
                        shoppingState = shoppingState,
                        driveReviewSummaryState = driveReviewSummaryState,
                    )
                }
            }
    }
}

/**
 * The rail stays beside an open recipe, so choosing a destination also closes the recipe.
 */
@Composable
private fun IxdeRenAppRailContent(
    destinationState: MutableState<VaultDestination>,
    selectedRecipeIdState: MutableState<String?>,
) {
    // Items appear in the enum's declaration order. Each item is marked selected by equality with
    // the current destination. A click sets the destination first and then clears the recipe id.
    VaultDestination.entries.forEach { item ->
        NavigationRailItem(
            selected = item == destinationState.value,
            onClick = {
                destinationState.value = item
                selectedRecipeIdState.value = null
            },
            icon = { Icon(item.icon, contentDescription = null) },
            label = { Text(item.label) },
        )
    }
}

/**
 * Hidden while a recipe is open, as in IxdeRenApp; leaving the recipe goes through its back action.
 */
@Composable
private fun IxdeRenAppBottomBar(
    destinationState: MutableState<VaultDestination>,
    selectedRecipeIdState: MutableState<String?>,
) {
    // Returning before NavigationBar leaves the Scaffold's bottomBar slot empty. The padding it
    // hands to the content then has no room reserved for a bar.
    if (selectedRecipeIdState.value != null) return
    NavigationBar {
        // This click changes only the destination. That is enough because the bar is shown only
        // while no recipe id is set.
        VaultDestination.entries.forEach { item ->
            NavigationBarItem(
                selected = item == destinationState.value,
                onClick = { destinationState.value = item },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) },
            )
        }
    }
}

/**
 * Reads the State holders and forwards their values to VaultContent with expanded = false. It also
 * passes the Scaffold's contentPadding so the content can keep clear of the bottom bar.
 */
@Composable
private fun IxdeRenAppPhoneContent(
    contentPadding: PaddingValues,
    viewModel: VaultViewModel,
    selectedRecipeIdState: MutableState<String?>,
    showAddMenuState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    syncConfiguration: SyncConfiguration,
    onConnectDrive: () -> Unit,
    onConnectUnraid: (String, String, String, DeviceSyncMode) -> Unit,
    onChangeDeviceMode: (DeviceSyncMode) -> Unit,
    onDisconnect: () -> Unit,
    onSyncNow: () -> Unit,
    destinationState: MutableState<VaultDestination>,
    recipesState: State<List<Recipe>>,
    mealsState: State<List<MealPlanEntry>>,
    shoppingState: State<List<ShoppingItem>>,
    driveReviewSummaryState: State<DriveReviewSummary>,
) {
    // The list is read once so that the recipes passed in and the list searched for the selected
    // recipe are the same value.
    val recipes = recipesState.value
    // Uses fillMaxSize instead of a weight because it is the only child of the Scaffold content.
    // The callbacks write the same holders the wide layout writes, so the destination, selection
    // and add-menu state carry over when the width crosses 840.dp.
    VaultContent(
        modifier = Modifier.fillMaxSize(),
        destination = destinationState.value,
        recipes = recipes,
        meals = mealsState.value,
        shopping = shoppingState.value,
        selectedRecipe = recipes.firstOrNull { recipe -> recipe.id == selectedRecipeIdState.value },
        viewModel = viewModel,
        onSelectRecipe = { recipe -> selectedRecipeIdState.value = recipe.id },
        onBack = { selectedRecipeIdState.value = null },
        onAdd = { showAddMenuState.value = true },
        snackbar = snackbar,
        expanded = false,
        contentPadding = contentPadding,
        syncConfiguration = syncConfiguration,
        driveReviewSummary = driveReviewSummaryState.value,
        onConnectDrive = onConnectDrive,
        onConnectUnraid = onConnectUnraid,
        onChangeDeviceMode = onChangeDeviceMode,
        onDisconnect = onDisconnect,
        onSyncNow = onSyncNow,
        onReviewDriveImports = viewModel::reviewNextDriveImport,
    )
}
