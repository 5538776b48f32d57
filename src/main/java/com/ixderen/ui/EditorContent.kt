/*
 * Renders a scrollable recipe editor form from state the caller owns. Each field's value lives in
 * a MutableState holder passed in, and typing writes straight back into that holder, so the
 * caller's next recomposition sees the edit. Optional panels come before the fields: import
 * warnings, existing recipes with the same title, and, on narrow layouts only, a source preview
 * that can be shown or hidden. Validity and the parsed servings value are worked out by the
 * caller; this code only reflects them as an error state on the servings field and a message at
 * the bottom.
 */
package com.ixderen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.ixderen.R
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe

@Composable
internal fun EditorContent(
    modifier: Modifier,
    warnings: List<String>,
    sameTitle: List<Recipe>,
    sourcePreview: String?,
    wideLayout: Boolean,
    showCompactSource: MutableState<Boolean>,
    recipeTitle: MutableState<String>,
    description: MutableState<String>,
    ingredients: MutableState<String>,
    instructions: MutableState<String>,
    tags: MutableState<String>,
    notes: MutableState<String>,
    valid: Boolean,
    parsedServings: Rational?,
    servings: MutableState<String>,
    prep: MutableState<String>,
    cook: MutableState<String>,
) {
    // The whole form scrolls as one column, so the padding scrolls with the content instead of
    // framing a fixed viewport.
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each panel is drawn only when its list has entries, so an empty list adds no box and no
        // spacing.
        if (warnings.isNotEmpty()) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.tertiaryContainer,
            ) {
                EditorWarnings(warnings)
            }
        }
        if (sameTitle.isNotEmpty()) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                SameTitleRecipes(sameTitle)
            }
        }
        // On narrow layouts the source is not shown beside the editor, so it can be toggled inline.
        if (sourcePreview != null && !wideLayout) {
            // The button label and the preview below both read the same holder, so one click flips
            // both together.
            OutlinedButton(onClick = { showCompactSource.value = !showCompactSource.value }) {
                SourceToggleLabel(expanded = showCompactSource.value)
            }
            if (showCompactSource.value) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                ) {
                    CompactSourcePreview(sourcePreview)
                }
            }
        }
        OutlinedTextField(recipeTitle.value, { recipeTitle.value = it },
            label = { Text(stringResource(R.string.edit_title)) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(description.value, { description.value = it },
            label = { Text(stringResource(R.string.edit_description)) }, minLines = 2,
            modifier = Modifier.fillMaxWidth())
        // Servings, prep and cook each get weight 1, so they split the row's width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Only text the caller could not parse is marked red. For example, "abc" gives a null
            // parsedServings and a red field. A blank field stays plain, and the missing value is
            // left to the valid check below.
            OutlinedTextField(
                servings.value,
                { servings.value = it },
                label = { Text(stringResource(R.string.edit_servings_required_label)) },
                isError = servings.value.isNotBlank() && parsedServings == null,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(prep.value, { prep.value = it }, label = { Text(stringResource(R.string.edit_prep)) },
                modifier = Modifier.weight(1f))
            OutlinedTextField(cook.value, { cook.value = it }, label = { Text(stringResource(R.string.edit_cook)) },
                modifier = Modifier.weight(1f))
        }
        OutlinedTextField(ingredients.value, { ingredients.value = it },
            label = { Text(stringResource(R.string.edit_ingredients_label)) }, minLines = 8,
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(instructions.value, { instructions.value = it },
            label = { Text(stringResource(R.string.edit_instructions_label)) }, minLines = 8,
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(tags.value, { tags.value = it },
            label = { Text(stringResource(R.string.edit_tags)) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(notes.value, { notes.value = it },
            label = { Text(stringResource(R.string.edit_notes)) }, minLines = 3,
            modifier = Modifier.fillMaxWidth())
        // The caller decides validity; this text only lists what a complete recipe needs.
        if (!valid) {
            Text(
                "Enter a title, how many it serves, at least one ingredient, and at least one instruction.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Leaves empty room after the last item so the end of the form can scroll clear of the
        // bottom edge.
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun EditorWarnings(warnings: List<String>) {
    // Padding sits inside the tinted surface supplied by EditorContent, so the text does not touch
    // its rounded edges.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Check before installing", style = MaterialTheme.typography.titleSmall)
        // Each warning becomes its own bulleted line, in list order.
        warnings.forEach { warning -> Text("• $warning", style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun SameTitleRecipes(sameTitle: List<Recipe>) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Already in your vault with this title", style = MaterialTheme.typography.titleSmall)
        // The source's displayName follows each title so that recipes sharing a title can still be
        // told apart.
        sameTitle.forEach { recipe ->
            Text("• ${recipe.title} (${recipe.source.displayName})", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun SourceToggleLabel(expanded: Boolean) {
    // The label names the action the next click will take, not the current state.
    Text(if (expanded) "Hide source text" else "Show source text")
}

/**
 * The source scrolls inside a bounded box, so a long document doesn't push the fields far down.
 */
@Composable
private fun CompactSourcePreview(sourcePreview: String) {
    // heightIn comes before verticalScroll, so the inner scroll is measured within a finite
    // height. The enclosing editor column also scrolls vertically and would otherwise pass down an
    // unbounded height.
    Text(
        sourcePreview,
        modifier = Modifier
            .heightIn(max = 240.dp)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        style = MaterialTheme.typography.bodySmall,
    )
}
