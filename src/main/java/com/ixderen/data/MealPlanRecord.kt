/*
 * Stores one meal plan as JSON text beside a date string, and dirty defaults to true.
 */
package com.ixderen.data

data class MealPlanRecord(
    val id: String,
    val dateIso: String,
    val json: String,
    val updatedAtEpochMillis: Long,
    val dirty: Boolean = true
)
