package com.ixderen.data

import androidx.room.Entity

/**
 * Keyed on entityType and entityId, so one row per synced entity.
 */
@Entity(tableName = "sync_state", primaryKeys = ["entityType", "entityId"])
data class SyncStateEntity(
    val entityType: String,
    val entityId: String,
    val remoteFileId: String? = null,
    val remoteVersion: Long? = null,
    val remoteChecksum: String? = null,
    val lastSyncedJson: String? = null,
)
