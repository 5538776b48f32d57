/*
 * Pairs a RemoteKey with remote file metadata; etag defaults to null, parents to empty and canEdit
 * to true.
 */
package com.ixderen.sync

data class RemoteObject(
    val key: RemoteKey,
    val fileId: String,
    val name: String,
    val mimeType: String,
    val version: Long,
    val checksum: String?,
    val modifiedTime: String?,
    val etag: String? = null,
    val parents: Set<String> = emptySet(),
    val canEdit: Boolean = true
)
