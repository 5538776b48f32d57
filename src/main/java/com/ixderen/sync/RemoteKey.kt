/*
 * Keys a remote entity by type and ID, with two optional qualifiers that default to null.
 */
package com.ixderen.sync

data class RemoteKey(
    val type: EntityType,
    val entityId: String,
    val deletedEntityType: EntityType? = null,
    val attachmentKind: String? = null
)
