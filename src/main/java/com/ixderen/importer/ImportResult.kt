/*
 * Holds one import outcome: a ready draft, a named failure with a message, or an exact duplicate.
 */
package com.ixderen.importer

sealed interface ImportResult {
    data class Ready(
        val draft: ImportDraft,
    ) : ImportResult

    data class Failed(
        val displayName: String,
        val message: String,
    ) : ImportResult

    /**
     * Holds an existing recipe's id and title instead of a new draft.
     */
    data class ExactDuplicate(
        val existingRecipeId: String,
        val title: String,
    ) : ImportResult
}
