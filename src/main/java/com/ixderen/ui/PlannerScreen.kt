package com.ixderen.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.ixderen.domain.MealPlanEntry
import com.ixderen.domain.MealSlot
import com.ixderen.domain.Rational
import com.ixderen.domain.Recipe
import java.time.LocalDate

@Composable
internal fun PlannerScreen(
    recipes: List<Recipe>,
    meals: List<MealPlanEntry>,
    onAddMeal: (LocalDate, MealSlot, Recipe?, String, Rational, Rational) -> Unit,
    onDeleteMeal: (MealPlanEntry) -> Unit,
    contentPadding: PaddingValues,
) {
    throw NotImplementedError("Planner screen: issue: Planner and shopping list")
}
