/*
 * Holds one imported source as its kind, name, sha256 string, raw text and optional remote, URI
 * and local-copy locations.
 */
package com.ixderen.domain

import kotlinx.serialization.Serializable

/**
 * importedAtEpochMillis defaults to clock time at construction; decoding keeps a stored value when
 * present.
 */
@Serializable
data class SourceDocument(
    val type: SourceType,
    val displayName: String,
    val sha256: String,
    val remoteFileId: String? = null,
    val originalUri: String? = null,
    val rawText: String,
    val importedAtEpochMillis: Long = System.currentTimeMillis(),
    val localCopyPath: String? = null,
)
