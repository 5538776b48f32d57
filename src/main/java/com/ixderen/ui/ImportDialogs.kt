package com.ixderen.ui

import androidx.compose.runtime.Composable
import com.ixderen.domain.Recipe

@Composable
internal fun AddRecipeDialog(
    onDismiss: () -> Unit,
    onPasteRecipe: () -> Unit,
    onWord: () -> Unit,
    onPdf: () -> Unit,
) {
    throw NotImplementedError("Add recipe dialog: issue: Import from pasted text and Word files")
}

@Composable
internal fun PasteRecipeDialog(
    onDismiss: () -> Unit,
    onImport: (String) -> Unit,
) {
    throw NotImplementedError("Paste recipe dialog: issue: Import from pasted text and Word files")
}

@Composable
internal fun ImportReviewDialog(
    state: ImportUiState.Review,
    onDismiss: () -> Unit,
    onConfirm: (Recipe, String?) -> Unit,
) {
    throw NotImplementedError("Import review dialog: issue: Import from pasted text and Word files")
}
