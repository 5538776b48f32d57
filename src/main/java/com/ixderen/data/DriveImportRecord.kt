/*
 * Describes one imported remote file by id and version, with the status held as a plain String
 * that the type does not restrict.
 */
package com.ixderen.data

/**
 * The updatedAtEpochMillis default is read only at construction, so copy() keeps the old timestamp
 * unless one is passed.
 */
data class DriveImportRecord(
    val remoteFileId: String,
    val remoteVersion: Long,
    val remoteChecksum: String? = null,
    val displayName: String,
    val mimeType: String,
    val localPath: String? = null,
    val sourceHash: String? = null,
    val recipeId: String? = null,
    val status: String,
    val message: String? = null,
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
