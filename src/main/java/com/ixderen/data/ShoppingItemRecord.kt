/*
 * Holds one shopping item's fields plus its JSON form; new records start dirty.
 */
package com.ixderen.data

data class ShoppingItemRecord(
    val id: String,
    val listId: String,
    val checked: Boolean,
    val normalizedName: String,
    val json: String,
    val updatedAtEpochMillis: Long,
    val dirty: Boolean = true,
)
