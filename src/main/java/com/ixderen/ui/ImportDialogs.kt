/*
 * Offers the ways to add a recipe, takes pasted text, and lets the user review a parsed import
 * before saving it. The review screen keeps the draft as plain-text fields, keyed to the draft so
 * a new draft resets them. On each recomposition it parses the ingredient and step text back into
 * lists and checks that the draft is valid. The chosen action then builds the edited recipe and
 * passes it to onConfirm. When the user replaces an existing recipe, the id of the same-title
 * recipe to replace goes with it.
 */
package com.ixderen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import com.ixderen.importer.DuplicateChoice
import com.ixderen.importer.RecipeTextParser

/**
 * Holds no state and has no confirm button; each option only calls its callback, so the caller
 * decides whether the dialog closes.
 */
@Composable
internal fun AddRecipeDialog(
    onDismiss: () -> Unit,
    onPasteRecipe: () -> Unit,
    onWord: () -> Unit,
    onPdf: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add recipe") },
        text = {
            Column {
                TextButton(onClick = onPasteRecipe) { Text("Paste recipe") }
                TextButton(onClick = onWord) { Text("Word document") }
                TextButton(onClick = onPdf) { Text("PDF document") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
internal fun PasteRecipeDialog(
    onDismiss: () -> Unit,
    onImport: (String) -> Unit,
) {
    // rememberSaveable keeps the pasted text across configuration changes such as rotation, unlike
    // plain remember.
    var text by rememberSaveable { mutableStateOf("") }
    // Blank text is handed on too, so the importer's own message explains what is missing.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Paste recipe") },
        text = {
            OutlinedTextField(text, { text = it }, label = { Text("Recipe text") }, minLines = 8,
                modifier = Modifier.fillMaxWidth())
        },
        confirmButton = { TextButton(onClick = { onImport(text) }) { Text("Import") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The draft is edited as text: ingredients and steps one per line (a line ending in ':' starts a
 * section), read back with the parser's own line rules. With recipes of the same title the user
 * replaces one of them or keeps both.
 */
@Composable
internal fun ImportReviewDialog(
    state: ImportUiState.Review,
    onDismiss: () -> Unit,
    onConfirm: (Recipe, String?) -> Unit,
) {
    val draft = state.draft
    val recipe = draft.recipe
    // Keyed on draft, so a new draft rebuilds every field while edits to the same draft survive
    // recomposition; this text is also the baseline that tells whether the list was edited.
    val ingredientText = remember(draft) { sectionedText(recipe.ingredients.map { it.section to it.display() }) }
    val stepText = remember(draft) { sectionedText(recipe.instructions.map { it.section to it.text }) }
    val title = remember(draft) { mutableStateOf(recipe.title) }
    val description = remember(draft) { mutableStateOf(recipe.description) }
    // A non-positive numerator starts as an empty field, which keeps the dialog invalid until the
    // user types a positive amount.
    val servings = remember(draft) { mutableStateOf(recipe.baseServings.takeIf { it.numerator > 0 }?.friendly().orEmpty()) }
    val prep = remember(draft) { mutableStateOf(recipe.prepMinutes?.toString().orEmpty()) }
    val cook = remember(draft) { mutableStateOf(recipe.cookMinutes?.toString().orEmpty()) }
    val ingredients = remember(draft) { mutableStateOf(ingredientText) }
    val instructions = remember(draft) { mutableStateOf(stepText) }
    val tags = remember(draft) { mutableStateOf(recipe.tags.joinToString(", ")) }
    val notes = remember(draft) { mutableStateOf(recipe.notes) }
    val showSource = remember(draft) { mutableStateOf(false) }
    // Keyed on state rather than draft and preset to the first same-title recipe; it stays null
    // when there is none, which is also when no Replace button is shown.
    var replaceId by remember(state) { mutableStateOf(state.sameTitle.firstOrNull()?.id) }

    // Untouched lists keep the parsed items, and with them each line's original text.
    val parsedIngredients = if (ingredients.value == ingredientText) recipe.ingredients else RecipeTextParser.ingredientLines(ingredients.value)
    val parsedSteps = if (instructions.value == stepText) recipe.instructions else RecipeTextParser.stepLines(instructions.value)
    // A value that fails to parse, or has a non-positive numerator, leaves this null, and a null
    // here makes valid false.
    val parsedServings = Rational.parse(servings.value)?.takeIf { it.numerator > 0 }
    // Prep and cook may be blank or a whole number after trimming: " 15 " passes, but "15 min"
    // fails because toIntOrNull gives null.
    val valid = title.value.isNotBlank() && parsedServings != null && parsedIngredients.isNotEmpty() &&
        parsedSteps.isNotEmpty() && listOf(prep, cook).all { it.value.isBlank() || it.value.trim().toIntOrNull() != null }

    // Every exit runs through here; CANCEL builds nothing, and the servings guard returns without
    // confirming if it is ever reached while the draft is invalid.
    fun choose(choice: DuplicateChoice) {
        if (choice == DuplicateChoice.CANCEL) return onDismiss()
        // Tags "Dinner, , quick, quick" become the set {Dinner, quick}: blanks are dropped and
        // repeats collapse, but case is kept.
        val edited = recipe.copy(
            title = title.value.trim(),
            description = description.value.trim(),
            baseServings = parsedServings ?: return,
            prepMinutes = prep.value.trim().toIntOrNull(),
            cookMinutes = cook.value.trim().toIntOrNull(),
            ingredients = parsedIngredients,
            instructions = parsedSteps,
            tags = tags.value.split(',').map(String::trim).filter(String::isNotEmpty).toSet(),
            notes = notes.value.trim(),
        )
        // Only REPLACE passes the radio choice; KEEP_BOTH passes null, so the caller gets no
        // recipe to replace.
        onConfirm(edited, if (choice == DuplicateChoice.REPLACE) replaceId else null)
    }

    // Back presses and outside taps count as Cancel; usePlatformDefaultWidth = false lets the
    // surface fill the whole screen.
    Dialog(onDismissRequest = { choose(DuplicateChoice.CANCEL) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            // BoxWithConstraints supplies the maxWidth used for the side-by-side layout.
            BoxWithConstraints {
                // Wide screens show the source beside the editor instead of behind a toggle.
                val wide = maxWidth >= 840.dp
                Column {
                    Text("Review ${recipe.source.displayName}", style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp))
                    // The weight gives this row all height left over after the heading and button
                    // rows, so the buttons stay on screen however long the fields get.
                    Row(Modifier.weight(1f)) {
                        if (wide) {
                            // The source preview scrolls on its own, apart from the editor beside
                            // it.
                            Text(draft.sourcePreview, style = MaterialTheme.typography.bodySmall, modifier = Modifier
                                .weight(1f).verticalScroll(rememberScrollState()).padding(20.dp))
                        }
                        // Both halves take weight 1f, so on wide screens they split the width
                        // evenly; a blank source preview is passed as null.
                        EditorContent(Modifier.weight(1f), draft.warnings, state.sameTitle,
                            draft.sourcePreview.takeIf(String::isNotBlank), wide, showSource, title, description,
                            ingredients, instructions, tags, notes, valid, parsedServings, servings, prep, cook)
                    }
                    // With several same-title recipes the user picks which one a replacement takes over.
                    if (state.sameTitle.size > 1) {
                        state.sameTitle.forEach { existing ->
                            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Picking a radio button only changes replaceId; nothing is
                                // replaced until the user presses Replace.
                                RadioButton(selected = replaceId == existing.id, onClick = { replaceId = existing.id })
                                Text("Replace ${existing.title} (${existing.source.displayName})")
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                        TextButton(onClick = { choose(DuplicateChoice.CANCEL) }) { Text("Cancel") }
                        // With no same-title recipe there is nothing to replace, so a single
                        // Install button adds the recipe as KEEP_BOTH.
                        if (state.sameTitle.isEmpty()) {
                            Button(onClick = { choose(DuplicateChoice.KEEP_BOTH) }, enabled = valid) { Text("Install") }
                        } else {
                            // Three buttons fit a 320dp-wide screen only with the narrower text-button padding.
                            OutlinedButton(onClick = { choose(DuplicateChoice.KEEP_BOTH) }, enabled = valid,
                                contentPadding = ButtonDefaults.TextButtonContentPadding) { Text("Keep both") }
                            // Replace uses the replaceId chosen above, or the first same-title
                            // recipe when only one exists.
                            Button(onClick = { choose(DuplicateChoice.REPLACE) }, enabled = valid,
                                contentPadding = ButtonDefaults.TextButtonContentPadding) { Text("Replace") }
                        }
                    }
                }
            }
        }
    }
}

/** One item per line, with a "Section:" line wherever the section changes. */
internal fun sectionedText(items: List<Pair<String, String>>): String = buildString {
    // Starting from "" means items at the top with no section print no header line, and a blank
    // section never prints one.
    var section = ""
    items.forEach { (itemSection, line) ->
        if (itemSection != section && itemSection.isNotBlank()) appendLine("$itemSection:")
        // The section is updated for every item, so a header appears only where the section
        // changes: ("", "salt"), ("Sauce", "cream"), ("Sauce", "butter") gives "salt", "Sauce:",
        // "cream", "butter".
        section = itemSection
        // Every item ends with a newline, and the trimEnd after the block removes only the last
        // one.
        appendLine(line)
    }
}.trimEnd()
