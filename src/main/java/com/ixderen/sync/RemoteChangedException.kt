/*
 * A plain Exception subclass that adds nothing beyond its message text.
 */
package com.ixderen.sync

class RemoteChangedException(message: String) : Exception(message)
