/*
 * Holds permission flags for a Drive folder: listing, adding children and editing.
 */
package com.ixderen.sync

internal data class DriveFolderAccess(
    val canListChildren: Boolean,
    val canAddChildren: Boolean,
    val canEdit: Boolean,
)
