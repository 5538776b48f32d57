/*
 * Binds one shopping item to a delete callback as a no-argument action.
 */
package com.ixderen.ui

import com.ixderen.domain.ShoppingItem

internal class ShoppingItemDeleteAction(private val onDelete: (ShoppingItem) -> Unit, private val item: ShoppingItem) :
    Function0<Unit> {
    override fun invoke() {
        onDelete(item)
    }
}
