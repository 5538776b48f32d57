/*
 * Returns a shopping item's id, matching the key-function shape ItemKeyAt expects.
 */
package com.ixderen.ui

import com.ixderen.domain.ShoppingItem

internal object ShoppingItemIdGetter : Function1<ShoppingItem, String> {
    override fun invoke(item: ShoppingItem): String {
        return item.id
    }
}
