/*
 * Renders the form for adding a meal and writes each choice straight into MutableState holders
 * that the caller owns, so the caller reads the final values itself. The slot chips, the recipe
 * list, the title field and the servings and multiplier fields each read and write their own
 * holder. Picking a recipe sets its id and also overwrites servings with that recipe's base
 * servings. The resolved recipe comes in as a separate parameter, and the custom title field
 * appears only while that value is null. Servings and multiplier stay as raw text because nothing
 * here parses them.
 */
package com.ixderen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixderen.domain.MealSlot
import com.ixderen.domain.Recipe

/**
 * The caller must pass a selectedRecipe that matches selectedRecipeId, because the title field
 * follows the parameter and not the id.
 */
@Composable
internal fun AddMealDialogContent(
    recipes: List<Recipe>,
    selectedRecipeId: MutableState<String>,
    servings: MutableState<String>,
    selectedRecipe: Recipe?,
    customTitle: MutableState<String>,
    selectedSlot: MutableState<MealSlot>,
    multiplier: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Meal slot", style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The chips act as one single choice: a click stores the slot, and each chip shows as
            // selected by comparing itself with the stored value.
            listOf(MealSlot.BREAKFAST, MealSlot.LUNCH, MealSlot.DINNER).forEach { slot ->
                FilterChip(
                    selected = selectedSlot.value == slot,
                    onClick = { selectedSlot.value = slot },
                    label = { Text(mealSlotLabel(slot)) }
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // These two chips write to the same holder as the first row, so a choice here clears
            // the highlight on the first row's chips.
            listOf(MealSlot.SNACK, MealSlot.OTHER).forEach { slot ->
                FilterChip(
                    selected = selectedSlot.value == slot,
                    onClick = { selectedSlot.value = slot },
                    label = { Text(mealSlotLabel(slot)) }
                )
            }
        }
        // With no recipes the whole picker is hidden, and the custom title is then the only way to
        // name the meal.
        if (recipes.isNotEmpty()) {
            Text("Recipe", style = MaterialTheme.typography.labelLarge)
            // The fixed height keeps a long recipe list from pushing the fields below it out of
            // view. Keying items by id keeps each row tied to its recipe when the list changes.
            LazyColumn(modifier = Modifier.height(150.dp)) {
                items(
                    recipes,
                    key = { it.id }
                ) { recipe ->
                    StickyRecipeRow(
                        title = recipe.title,
                        selected = recipe.id == selectedRecipeId.value,
                        onClick = {
                            selectedRecipeId.value = recipe.id
                            servings.value = recipe.baseServings.toServingsDisplay()
                        }
                    )
                }
            }
            // Clearing resets only the id, so servings keep the value written by the last recipe
            // picked.
            TextButton(onClick = { selectedRecipeId.value = "" }) { Text("Clear selection") }
        }
        if (selectedRecipe == null) {
            OutlinedTextField(
                value = customTitle.value,
                onValueChange = { customTitle.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Custom meal title") }
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Equal weights split the row in half between the two fields. Any text is accepted,
            // including empty or non-numeric input.
            OutlinedTextField(
                value = servings.value,
                onValueChange = { servings.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Servings") },
                singleLine = true
            )
            OutlinedTextField(
                value = multiplier.value,
                onValueChange = { multiplier.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Multiplier") },
                singleLine = true
            )
        }
    }
}

/**
 * The constant name in sentence case: BREAKFAST gives "Breakfast".
 */
internal fun mealSlotLabel(slot: MealSlot): String =
    slot.name.lowercase().replaceFirstChar { it.uppercase() }

/**
 * A recipe choice; the selected row stays marked until another is picked or the selection is cleared.
 */
@Composable
private fun StickyRecipeRow(title: String, selected: Boolean, onClick: () -> Unit) {
    // Making the whole row selectable lets a tap on the title pick the recipe too. The RadioButton
    // gets the same callback, so both targets behave alike.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(title)
    }
}
