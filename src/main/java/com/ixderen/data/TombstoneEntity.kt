/*
 * Room row marking a deleted entity, keyed by type and id; dirty defaults to true.
 */
package com.ixderen.data

import androidx.room.Entity

@Entity(tableName = "tombstones", primaryKeys = ["entityType", "entityId"])
data class TombstoneEntity(
    val entityType: String,
    val entityId: String,
    val deletedAtEpochMillis: Long,
    val dirty: Boolean = true,
)
