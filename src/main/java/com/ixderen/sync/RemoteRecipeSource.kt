/*
 * Remote file metadata without a RemoteKey; size may be null, and canDownload defaults to true.
 */
package com.ixderen.sync

data class RemoteRecipeSource(
    val fileId: String,
    val name: String,
    val mimeType: String,
    val version: Long,
    val checksum: String?,
    val modifiedTime: String?,
    val sizeBytes: Long?,
    val canDownload: Boolean = true
)
