/*
 * Lists the app's destinations, each with a display label and an outlined Material icon.
 */
package com.ixderen.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and the order of entries(), so reordering changes
 * anything that iterates or indexes them.
 */
enum class VaultDestination(val label: String, val icon: ImageVector) { RECIPES("Recipes", Icons.Outlined.Home), PLANNER("Planner", Icons.Outlined.CalendarMonth), SHOPPING("Shopping", Icons.Outlined.ShoppingCart), SETTINGS("Settings", Icons.Outlined.Settings) }
