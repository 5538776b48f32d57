package com.ixderen.ui

// Default content type for lazy list items: none
object NullContentType : Function1<Any?, Void?> {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
