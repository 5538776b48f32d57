/*
 * Links a recipe ID and source type to an optional remote file ID and original URI.
 */
package com.ixderen.sync

import com.ixderen.domain.SourceType

data class SourceReplacementCandidate(
    val recipeId: String,
    val sourceType: SourceType,
    val sourceRemoteFileId: String?,
    val sourceOriginalUri: String?
)
