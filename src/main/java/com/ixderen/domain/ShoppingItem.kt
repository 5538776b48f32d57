/*
 * Holds one shopping-list entry as an immutable serializable record, with a fresh random id and
 * the current time as defaults.
 */
package com.ixderen.domain

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated at each construction, so copy() keeps the existing id and timestamp
 * unless new ones are passed.
 */
@Serializable
data class ShoppingItem(
    val id: String = UUID.randomUUID().toString(),
    val listId: String = "default",
    val name: String,
    val quantity: IngredientQuantity? = null,
    val unit: String = "",
    val checked: Boolean = false,
    val sourceRecipeIds: Set<String> = emptySet(),
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
)
