package com.ixderen.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed on entityType alone, so one row per type, whatever entityId.
 */
@Entity
data class SyncStateEntity(
    @PrimaryKey val entityType: String,
    val entityId: String,
    val remoteFileId: String? = null,
    val remoteVersion: Long? = null,
    val remoteChecksum: String? = null,
    val lastSyncedJson: String? = null,
)
