/*
 * Lays out the recipe list screen as a row: an optional side rail holding the add button, then a
 * box whose column stacks the search field, an empty-state message and a lazily built list of
 * recipe rows. All state comes in through parameters, and every user action goes back out through
 * the callbacks. The caller therefore owns the query, the list order and the favourite flags. The
 * add button appears in at most one place, chosen by the same showRail and onAdd test in both
 * spots, and AddRecipeButton draws it in either place.
 */
package com.ixderen.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixderen.domain.Recipe

/**
 * The recipes in the order given (favourites first), a search field bound to the query, and a
 * favourite toggle per recipe. The add button shows only when onAdd is given: on a rail at the side
 * when showRail, otherwise floating over the list.
 */
@Composable
internal fun RecipeLibraryScreen(
    recipes: List<Recipe>,
    query: String,
    onQueryChange: (String) -> Unit,
    onSelectRecipe: (Recipe) -> Unit,
    onToggleFavorite: (Recipe) -> Unit,
    onAdd: (() -> Unit)?,
    contentPadding: PaddingValues,
    showRail: Boolean,
) {
    Row(Modifier.fillMaxSize().padding(contentPadding)) {
        // The rail is drawn only when both hold. With showRail set but no onAdd there is no rail
        // at all, and the list takes the full width.
        if (showRail && onAdd != null) {
            NavigationRail(header = { AddRecipeButton(onAdd) }) {}
        }
        Box(Modifier.weight(1f)) {
            Column(Modifier.fillMaxSize()) {
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    label = { Text("Search recipes") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                )
                // The message sits above the empty LazyColumn, which is still composed. A blank
                // query, for example three spaces, counts as no search and reads "No recipes yet".
                if (recipes.isEmpty()) {
                    Text(
                        if (query.isBlank()) "No recipes yet" else "No recipes match \"$query\"",
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                // Room at the end, so the last recipe scrolls clear of the floating add button.
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = if (!showRail && onAdd != null) 88.dp else 0.dp)) {
                    // Keying rows by id lets Compose keep each row's state with its recipe when
                    // the given order changes. Ids must be unique within the list, because
                    // LazyColumn rejects duplicate keys.
                    items(recipes, key = { it.id }) { recipe ->
                        ListItem(
                            headlineContent = { Text(recipe.title) },
                            supportingContent = { Text("Serves ${recipe.baseServings.toServingsDisplay()}") },
                            trailingContent = {
                                IconButton(onClick = { onToggleFavorite(recipe) }) {
                                    // The icon and its content description both follow
                                    // recipe.favorite, so a screen reader announces what the next
                                    // tap will do.
                                    Icon(
                                        if (recipe.favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                                        contentDescription = if (recipe.favorite) "Remove favourite" else "Add favourite",
                                    )
                                }
                            },
                            modifier = Modifier.clickable { onSelectRecipe(recipe) },
                        )
                    }
                }
            }
            // This is the same test as the rail's with showRail negated, so exactly one add button
            // shows whenever onAdd is set. Aligning within the outer Box places it over the list's
            // bottom end, never over the rail.
            if (!showRail && onAdd != null) {
                Box(Modifier.align(Alignment.BottomEnd).padding(16.dp)) { AddRecipeButton(onAdd) }
            }
        }
    }
}

/**
 * Both the rail header and the floating position use this, so the two carry the same icon and the
 * same "Add recipe" description.
 */
@Composable
private fun AddRecipeButton(onAdd: () -> Unit) {
    FloatingActionButton(onClick = onAdd) { Icon(Icons.Filled.Add, contentDescription = "Add recipe") }
}
