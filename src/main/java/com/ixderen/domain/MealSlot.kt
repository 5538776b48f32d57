/*
 * Names the meal slots a plan entry can occupy.
 */
package com.ixderen.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MealSlot {
    BREAKFAST,
    LUNCH,
    DINNER,
    SNACK,
    OTHER,
}
