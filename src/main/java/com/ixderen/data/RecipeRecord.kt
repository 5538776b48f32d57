/*
 * Stores a recipe as JSON text next to separate title, search and hash fields; dirty defaults to
 * true, but favorite has no default.
 */
package com.ixderen.data

data class RecipeRecord(
    val id: String,
    val title: String,
    val normalizedTitle: String,
    val searchText: String,
    val sourceHash: String,
    val json: String,
    val favorite: Boolean,
    val updatedAtEpochMillis: Long,
    val dirty: Boolean = true
)
