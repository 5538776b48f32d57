/*
 * Holds one serializable recipe record and derives the factor for scaling it from its base
 * servings to a requested serving count and batch size.
 */
package com.ixderen.domain

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * When omitted, id gets a fresh random UUID string and both timestamps take the current clock
 * time.
 */
@Serializable
data class Recipe(
    val schemaVersion: Int = 1,
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String = "",
    val baseServings: Rational,
    val prepMinutes: Int? = null,
    val cookMinutes: Int? = null,
    val ingredients: List<Ingredient>,
    val instructions: List<InstructionStep>,
    val tags: Set<String> = emptySet(),
    val notes: String = "",
    val favorite: Boolean = false,
    val coverImagePath: String? = null,
    val source: SourceDocument,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val updatedAtEpochMillis: Long = System.currentTimeMillis(),
    val conflictOf: String? = null,
) {
    /**
     * Evaluates as (targetServings / baseServings) * batchMultiplier, so a base of 4 scaled to 6
     * servings with a multiplier of 2 gives 6/4 * 2 = 3.
     */
    fun scaleFactor(targetServings: Rational, batchMultiplier: Rational): Rational =
        targetServings / baseServings * batchMultiplier
}
