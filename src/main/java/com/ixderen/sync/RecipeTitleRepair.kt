/*
 * Pairs one recipe to keep with the IDs of recipes to remove.
 */
package com.ixderen.sync

import com.ixderen.domain.Recipe

data class RecipeTitleRepair(
    val keeper: Recipe,
    val removeRecipeIds: List<String>
)
