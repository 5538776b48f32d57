/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.ixderen.ui

class ItemKeyAt<T> (private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
