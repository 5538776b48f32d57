/*
 * Binds one shopping item to a toggle callback; the incoming checked value is ignored.
 */
package com.ixderen.ui

import com.ixderen.domain.ShoppingItem

internal class ShoppingItemCheckedChange(private val onToggle: (ShoppingItem) -> Unit, private val item: ShoppingItem) :
    Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        onToggle(item)
    }
}
