/*
 * Pairs a local and a remote JSON snapshot of one entity; the resolved flag starts false.
 */
package com.ixderen.data

data class ConflictEntity(
    val id: String,
    val entityType: String,
    val originalEntityId: String,
    val localJson: String,
    val remoteJson: String,
    val createdAtEpochMillis: Long,
    val resolved: Boolean = false
)
