package com.ixderen.importer

import com.ixderen.domain.SourceType

/**
 * Turns recipe text into a reviewable draft.
 */
object RecipeTextParser {
    fun parse(
        text: String,
        sourceType: SourceType,
        displayTitle: String,
        sourceHash: String,
        sourceRemoteId: String? = null,
        sourceUri: String? = null,
        sourceStoragePath: String? = null,
        coverImagePath: String? = null,
    ): ImportDraft = throw NotImplementedError("Recipe text parsing: issue: Import from pasted text and Word files")
}
