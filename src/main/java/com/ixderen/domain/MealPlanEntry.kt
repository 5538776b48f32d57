/*
 * Stores one planned meal: a date string, a slot, an optional recipe link, and Rational serving
 * and batch scales.
 */
package com.ixderen.domain

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * An omitted id or timestamp gets a fresh value each time an entry is constructed.
 */
@Serializable
data class MealPlanEntry(
    val id: String = UUID.randomUUID().toString(),
    val dateIso: String,
    val slot: MealSlot,
    val recipeId: String? = null,
    val customTitle: String = "",
    val targetServings: Rational = Rational.ONE,
    val batchMultiplier: Rational = Rational.ONE,
    val notes: String = "",
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
)
