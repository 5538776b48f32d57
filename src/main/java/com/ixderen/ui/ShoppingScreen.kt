/*
 * Builds the shopping list screen: a top app bar whose actions come from ShoppingTopBarActions, an
 * entry row of three saveable text fields, an Add item button, and a lazy list of items. The entry
 * fields live only on this screen. On Add, their values are trimmed, the quantity becomes an exact
 * amount, free text or null, the callback receives them, and the fields are cleared. Toggling and
 * deleting go out through handlers built per item. The list changes only when new items are passed
 * back in.
 */
package com.ixderen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.ixderen.domain.IngredientQuantity
import com.ixderen.domain.Rational
import com.ixderen.domain.ShoppingItem
import java.time.YearMonth

/**
 * The items in the order given (unchecked first), a row to add one, and Generate in the top bar.
 * A quantity that is not a number is kept as text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShoppingScreen(
    items: List<ShoppingItem>,
    onAddItem: (String, IngredientQuantity?, String) -> Unit,
    onToggle: (ShoppingItem) -> Unit,
    onDelete: (ShoppingItem) -> Unit,
    onGenerateFromPlan: (YearMonth) -> Unit,
    contentPadding: PaddingValues,
) {
    var name by rememberSaveable { mutableStateOf("") }
    var quantity by rememberSaveable { mutableStateOf("") }
    var unit by rememberSaveable { mutableStateOf("") }
    // This is rebuilt on each recomposition and invoked inside actions with the app bar's
    // RowScope.
    val topBarActions = ShoppingTopBarActions(onGenerateFromPlan)
    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        TopAppBar(title = { Text("Shopping list") }, actions = { topBarActions(this) })
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(name, { name = it }, label = { Text("Item") }, singleLine = true, modifier = Modifier.weight(2f))
            OutlinedTextField(quantity, { quantity = it }, label = { Text("Qty") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(unit, { unit = it }, label = { Text("Unit") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        // Only the name is required; quantity and unit may be left blank.
        Button(
            enabled = name.isNotBlank(),
            onClick = {
                val amount = Rational.parse(quantity)?.let { IngredientQuantity.Exact(it) }
                    ?: quantity.trim().takeIf(String::isNotEmpty)?.let { IngredientQuantity.Text(it) }
                onAddItem(name.trim(), amount, unit.trim())
                name = ""
                quantity = ""
                unit = ""
            },
            modifier = Modifier.padding(16.dp),
        ) { Text("Add item") }
        // The message is shown above the list, which is still composed but empty.
        if (items.isEmpty()) Text("No shopping items", modifier = Modifier.padding(horizontal = 16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            // The count-based items overload takes key and contentType as functions of the index.
            // Both are built over this same items list, so an index always maps to the item drawn
            // below. Keys must be unique, because LazyColumn rejects duplicates.
            items(
                count = items.size,
                key = ItemKeyAt(ShoppingItemIdGetter, items),
                contentType = ItemContentTypeAt(NullContentType, items),
            ) { index ->
                val item = items[index]
                // The whole row is toggleable with a checkbox role, so the Checkbox itself gets a
                // null onCheckedChange and each tap is handled once, by the row.
                Row(
                    Modifier.fillMaxWidth()
                        .toggleable(item.checked, role = Role.Checkbox, onValueChange = ShoppingItemCheckedChange(onToggle, item))
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = item.checked, onCheckedChange = null)
                    // Quantity display, unit and name are joined with single spaces after null and
                    // blank parts are dropped. For example, a null quantity, an empty unit and the
                    // name "milk" show just "milk".
                    Text(
                        listOfNotNull(item.quantity?.display(), item.unit, item.name).filter(String::isNotBlank).joinToString(" "),
                        textDecoration = if (item.checked) TextDecoration.LineThrough else null,
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                    )
                    // Delete is a separate button inside the toggleable row, and its click handler
                    // is built for this item by ShoppingItemDeleteAction.
                    IconButton(onClick = ShoppingItemDeleteAction(onDelete, item)) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete item")
                    }
                }
            }
        }
    }
}
