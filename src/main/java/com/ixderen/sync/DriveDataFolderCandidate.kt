/*
 * Holds one possible data folder on Drive: its identity, MIME type, vault-data mark and permission
 * flags, with listing allowed by default.
 */
package com.ixderen.sync

data class DriveDataFolderCandidate(
    val id: String,
    val name: String,
    val mimeType: String,
    val markedAsVaultData: Boolean,
    val createdTime: String? = null,
    val canListChildren: Boolean = true,
    val canAddChildren: Boolean = false,
    val canEdit: Boolean = false,
)
