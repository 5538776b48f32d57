/*
 * Supplies a single Generate text button for a top bar row, which passes a month to the supplied
 * callback.
 */
package com.ixderen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import java.time.YearMonth

internal class ShoppingTopBarActions(private val onGenerate: (YearMonth) -> Unit) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Generates the shopping list for the current month
        TextButton(onClick = {
            onGenerate(YearMonth.now())
        }, content = { Text("Generate") })
    }
}
