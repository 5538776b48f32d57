/*
 * An exception that carries only a message, with no cause attached.
 */
package com.ixderen.sync

class SyncPermissionException(message: String) : Exception(message)
