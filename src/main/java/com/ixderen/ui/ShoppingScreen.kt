package com.ixderen.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.ixderen.domain.IngredientQuantity
import com.ixderen.domain.ShoppingItem
import java.time.YearMonth

@Composable
internal fun ShoppingScreen(
    items: List<ShoppingItem>,
    onAddItem: (String, IngredientQuantity?, String) -> Unit,
    onToggle: (ShoppingItem) -> Unit,
    onDelete: (ShoppingItem) -> Unit,
    onGenerateFromPlan: (YearMonth) -> Unit,
    contentPadding: PaddingValues,
) {
    throw NotImplementedError("Shopping screen: issue: Planner and shopping list")
}
