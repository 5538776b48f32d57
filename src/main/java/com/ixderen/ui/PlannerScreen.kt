/*
 * Shows every planned meal grouped under its date, and lets the user add a meal for one chosen
 * day. The day picker at the top only sets the date a new meal is added for; the list below is not
 * filtered by it. Adding opens a dialog whose field states are held here and edited through
 * AddMealDialogContent. The Add button parses servings and multiplier as Rational and passes date,
 * slot, recipe or custom title and both numbers to onAddMeal. Deleting a row hands the entry
 * straight to onDeleteMeal.
 */
package com.ixderen.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixderen.domain.MealPlanEntry
import com.ixderen.domain.MealSlot
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import java.time.LocalDate

/**
 * The planned meals by date and slot; meals are added for the date chosen at the top.
 */
@Composable
internal fun PlannerScreen(
    recipes: List<Recipe>,
    meals: List<MealPlanEntry>,
    onAddMeal: (LocalDate, MealSlot, Recipe?, String, Rational, Rational) -> Unit,
    onDeleteMeal: (MealPlanEntry) -> Unit,
    contentPadding: PaddingValues,
) {
    // The chosen day is held as an ISO-8601 string in saved state and parsed back on every
    // recomposition. It starts at today's date on first composition and survives rotation.
    var dateIso by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val date = LocalDate.parse(dateIso)
    var adding by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrows step the date by one day through LocalDate, so month and year ends roll
            // over correctly.
            IconButton(onClick = { dateIso = date.minusDays(1).toString() }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous day")
            }
            Text(date.toString(), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = { dateIso = date.plusDays(1).toString() }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next day")
            }
            Button(onClick = { adding = true }) { Text("Add meal") }
        }
        // The empty message sits above the list, which then has no rows.
        if (meals.isEmpty()) Text("No meals planned", modifier = Modifier.padding(horizontal = 16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            // All meals are listed, not only the chosen day's. Sorting by the ISO date string and
            // then by slot, then grouping, yields one header per day followed by that day's meals
            // in slot order, because groupBy keeps the sorted order. Header keys are the day
            // string and row keys the meal id, and keys in one lazy list must not coincide.
            meals.sortedWith(compareBy({ it.dateIso }, { it.slot })).groupBy { it.dateIso }.forEach { (day, dayMeals) ->
                item(key = day) {
                    Text(day, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(start = 16.dp, top = 12.dp))
                }
                // Each row's title is the custom title when it is not blank, otherwise the linked
                // recipe's current title, otherwise "Meal" when that recipe is no longer in the
                // list.
                items(dayMeals, key = { it.id }) { meal ->
                    ListItem(
                        headlineContent = {
                            Text(meal.customTitle.ifBlank { recipes.firstOrNull { it.id == meal.recipeId }?.title ?: "Meal" })
                        },
                        supportingContent = {
                            Text("${mealSlotLabel(meal.slot)} · serves ${meal.targetServings.toServingsDisplay()} × ${meal.batchMultiplier.friendly()}")
                        },
                        trailingContent = {
                            IconButton(onClick = { onDeleteMeal(meal) }) { Icon(Icons.Filled.Delete, contentDescription = "Delete meal") }
                        },
                    )
                }
            }
        }
    }
    // These states use remember inside the if, so they are discarded when the dialog closes. Each
    // time it opens they start fresh: no recipe, one serving, dinner and multiplier 1. Unlike
    // adding, they are not kept across rotation.
    if (adding) {
        val selectedRecipeId = remember { mutableStateOf("") }
        val servings = remember { mutableStateOf("1") }
        val customTitle = remember { mutableStateOf("") }
        val selectedSlot = remember { mutableStateOf(MealSlot.DINNER) }
        val multiplier = remember { mutableStateOf("1") }
        // These values are recomputed on each recomposition. A null from Rational.parse marks text
        // that is not a valid number.
        val selectedRecipe = recipes.firstOrNull { it.id == selectedRecipeId.value }
        val targetServings = Rational.parse(servings.value)
        val batchMultiplier = Rational.parse(multiplier.value)
        // Add is enabled only when there is a recipe or a non-blank custom title and both numbers
        // parsed, which is why the click handler can use !! on them.
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text("Add meal for $date") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    AddMealDialogContent(recipes, selectedRecipeId, servings, selectedRecipe, customTitle, selectedSlot, multiplier)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = (selectedRecipe != null || customTitle.value.isNotBlank()) &&
                        targetServings != null && batchMultiplier != null,
                    onClick = {
                        adding = false
                        // The custom title field is hidden while a recipe is chosen, so its text is not used then.
                        val title = if (selectedRecipe == null) customTitle.value.trim() else ""
                        onAddMeal(date, selectedSlot.value, selectedRecipe, title, targetServings!!, batchMultiplier!!)
                    },
                ) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } },
        )
    }
}
