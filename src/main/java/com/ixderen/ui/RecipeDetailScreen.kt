package com.ixderen.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.ixderen.domain.Recipe

@Composable
internal fun RecipeDetailScreen(
    recipe: Recipe,
    onBack: () -> Unit,
    onSave: (Recipe) -> Unit,
    onDelete: (Recipe) -> Unit,
    onToggleFavorite: (Recipe) -> Unit,
    contentPadding: PaddingValues,
) {
    throw NotImplementedError("Recipe screen: issue: Library and recipe screens")
}
