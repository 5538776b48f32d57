package com.ixderen.importer

import com.ixderen.domain.Recipe

/**
 * The existing favorite and creation time win, the incoming cover wins unless null, and tags are
 * combined with the existing ones first.
 */
fun mergeReplacementRecipe(
    incoming: Recipe,
    replacementId: String,
    existing: Recipe?,
    now: Long
): Recipe = incoming.copy(
    id = replacementId,
    tags = existing?.tags.orEmpty() + incoming.tags,
    favorite = existing?.favorite ?: incoming.favorite,
    coverImagePath = incoming.coverImagePath ?: existing?.coverImagePath,
    createdAtEpochMillis = existing?.createdAtEpochMillis ?: incoming.createdAtEpochMillis,
    updatedAtEpochMillis = now
)
