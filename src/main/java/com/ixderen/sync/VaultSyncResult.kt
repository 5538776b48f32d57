/*
 * Immutable data value holding the pulled, pushed and conflict counts of a vault sync, plus a
 * read-only flag.
 */
package com.ixderen.sync

data class VaultSyncResult(
    val pulled: Int,
    val pushed: Int,
    val conflicts: Int,
    val readOnly: Boolean
)
