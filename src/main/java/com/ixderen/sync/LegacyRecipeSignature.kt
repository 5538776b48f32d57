/*
 * Groups a recipe's id, title and source hash as one comparable value.
 */
package com.ixderen.sync

data class LegacyRecipeSignature(
    val id: String,
    val title: String,
    val sourceHash: String,
)
