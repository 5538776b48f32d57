/*
 * An exception that carries a message and an optional underlying cause.
 */
package com.ixderen.sync

class SyncProtocolException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
