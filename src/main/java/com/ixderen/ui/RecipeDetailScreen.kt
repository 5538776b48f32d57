/*
 * Shows a single recipe read-only, with favourite, edit and delete actions, and switches in place
 * to an editor when edit is chosen. The editor copies the recipe's fields into local text state
 * and renders them through EditorContent. On Save it builds a copy of the recipe with the parsed
 * values and passes it to onSave. The back key leaves edit mode before it leaves the screen.
 * Delete goes through a confirmation dialog before onDelete runs.
 */
package com.ixderen.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import com.ixderen.importer.RecipeTextParser

/**
 * Reads one recipe; the edit uses the import review's editor and reads the lists back as the review
 * does (untouched lists keep their items, edited ones go through the parser's line rules).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RecipeDetailScreen(
    recipe: Recipe,
    onBack: () -> Unit,
    onSave: (Recipe) -> Unit,
    onDelete: (Recipe) -> Unit,
    onToggleFavorite: (Recipe) -> Unit,
    contentPadding: PaddingValues,
) {
    // Keyed on the recipe id, so opening a different recipe starts in read mode, while rotation
    // keeps edit mode for the same recipe.
    var editing by rememberSaveable(recipe.id) { mutableStateOf(false) }
    // This uses plain remember, so an open delete confirmation closes again after a configuration
    // change.
    var confirmDelete by remember { mutableStateOf(false) }
    // In edit mode, back only cancels the edit and discards unsaved changes; a second back calls
    // onBack.
    BackHandler { if (editing) editing = false else onBack() }
    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        if (editing) {
            // The edit fields use remember with no key. They are seeded from the recipe each time
            // edit mode opens, and they keep the user's text if the recipe changes underneath
            // while editing.
            val title = remember { mutableStateOf(recipe.title) }
            val description = remember { mutableStateOf(recipe.description) }
            // This snapshot of the lists as editor text stays fixed while editing. It is the
            // baseline that decides whether a list was touched.
            val ingredientText = remember { sectionedText(recipe.ingredients.map { it.section to it.display() }) }
            val stepText = remember { sectionedText(recipe.instructions.map { it.section to it.text }) }
            val ingredients = remember { mutableStateOf(ingredientText) }
            val instructions = remember { mutableStateOf(stepText) }
            val tags = remember { mutableStateOf(recipe.tags.joinToString(", ")) }
            val notes = remember { mutableStateOf(recipe.notes) }
            val servings = remember { mutableStateOf(recipe.baseServings.toServingsDisplay()) }
            // A missing time shows as an empty field. On save, a blank or non-numeric field
            // becomes null through toIntOrNull.
            val prep = remember { mutableStateOf(recipe.prepMinutes?.toString().orEmpty()) }
            val cook = remember { mutableStateOf(recipe.cookMinutes?.toString().orEmpty()) }
            val parsedServings = Rational.parse(servings.value)
            // An untouched list keeps the stored items as they are. Any change at all, even
            // whitespace, reparses the whole list through the parser's line rules.
            val parsedIngredients = if (ingredients.value == ingredientText) recipe.ingredients else RecipeTextParser.ingredientLines(ingredients.value)
            val parsedSteps = if (instructions.value == stepText) recipe.instructions else RecipeTextParser.stepLines(instructions.value)
            // Save needs a non-blank title, servings that parse, and at least one ingredient and
            // one step after parsing.
            val valid = title.value.isNotBlank() && parsedServings != null && parsedIngredients.isNotEmpty() && parsedSteps.isNotEmpty()
            // Saving trims the text fields and splits tags on commas, trimming each and dropping
            // empty ones into a set, so "Soup, , soup, Soup" gives {"Soup", "soup"}. Edit mode
            // then closes.
            TopAppBar(
                title = { Text("Edit recipe") },
                navigationIcon = { TextButton(onClick = { editing = false }) { Text("Cancel") } },
                actions = {
                    TextButton(enabled = valid, onClick = {
                        onSave(
                            recipe.copy(
                                title = title.value.trim(),
                                description = description.value.trim(),
                                baseServings = parsedServings!!,
                                prepMinutes = prep.value.trim().toIntOrNull(),
                                cookMinutes = cook.value.trim().toIntOrNull(),
                                ingredients = parsedIngredients,
                                instructions = parsedSteps,
                                tags = tags.value.split(',').map(String::trim).filter(String::isNotEmpty).toSet(),
                                notes = notes.value.trim(),
                            ),
                        )
                        editing = false
                    }) { Text("Save") }
                },
            )
            // The review editor is reused with no warnings or same-title matches and a narrow
            // layout. It gets the stored raw source text as a preview only when that text is not
            // blank.
            EditorContent(
                modifier = Modifier.weight(1f),
                warnings = emptyList(),
                sameTitle = emptyList(),
                sourcePreview = recipe.source.rawText.takeIf(String::isNotBlank),
                wideLayout = false,
                showCompactSource = remember { mutableStateOf(false) },
                recipeTitle = title,
                description = description,
                ingredients = ingredients,
                instructions = instructions,
                tags = tags,
                notes = notes,
                valid = valid,
                parsedServings = parsedServings,
                servings = servings,
                prep = prep,
                cook = cook,
            )
        } else {
            TopAppBar(
                title = { Text(recipe.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = { onToggleFavorite(recipe) }) {
                        // The star follows the passed-in recipe's favorite flag, so it changes
                        // only when the toggled recipe comes back from the caller.
                        Icon(
                            if (recipe.favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                            contentDescription = if (recipe.favorite) "Remove favourite" else "Add favourite",
                        )
                    }
                    IconButton(onClick = { editing = true }) { Icon(Icons.Filled.Edit, contentDescription = "Edit recipe") }
                    IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, contentDescription = "Delete recipe") }
                },
            )
            RecipeText(recipe, Modifier.weight(1f))
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete ${recipe.title}?") },
            text = { Text("The recipe is removed from this phone and from the shared folder.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDelete(recipe)
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Lays out the read-only recipe in one scrolling column: description, a summary line, ingredients
 * under section headings, numbered steps, then notes and tags.
 */
@Composable
private fun RecipeText(recipe: Recipe, modifier: Modifier) {
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (recipe.description.isNotBlank()) Text(recipe.description)
        // listOfNotNull drops absent times, so servings 4 with no prep and cook 30 reads "Serves 4
        // · Cook 30 min".
        Text(
            listOfNotNull(
                "Serves ${recipe.baseServings.toServingsDisplay()}",
                recipe.prepMinutes?.let { "Prep $it min" },
                recipe.cookMinutes?.let { "Cook $it min" },
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text("Ingredients", style = MaterialTheme.typography.titleMedium)
        // A section heading is printed when an item's section is non-blank and differs from the
        // previous item's; getOrNull(-1) is null for the first item. Sections Dough, Dough,
        // Filling give headings before the first and third items, and a section that recurs after
        // another one is headed again.
        recipe.ingredients.forEachIndexed { index, ingredient ->
            if (ingredient.section.isNotBlank() && ingredient.section != recipe.ingredients.getOrNull(index - 1)?.section) {
                Text(ingredient.section, style = MaterialTheme.typography.titleSmall)
            }
            Text("• ${ingredient.display()}")
        }
        Text("Steps", style = MaterialTheme.typography.titleMedium)
        // Steps are numbered 1, 2, 3 by position across the whole list, and step sections are not
        // shown here.
        recipe.instructions.forEachIndexed { index, step -> Text("${index + 1}. ${step.text}") }
        // Notes and tags are shown only when present.
        if (recipe.notes.isNotBlank()) {
            Text("Notes", style = MaterialTheme.typography.titleMedium)
            Text(recipe.notes)
        }
        if (recipe.tags.isNotEmpty()) Text("Tags: ${recipe.tags.joinToString(", ")}", style = MaterialTheme.typography.bodyMedium)
    }
}
