/*
 * Adapts a per-item content-type function into an index-based lookup over a list.
 */
package com.ixderen.ui

class ItemContentTypeAt<T> (private val contentType: (T) -> Any?, private val items: List<T>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
