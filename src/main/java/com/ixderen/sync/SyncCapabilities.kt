/*
 * Three flags reporting which sync operations a provider permits.
 */
package com.ixderen.sync

data class SyncCapabilities(
    val canRead: Boolean,
    val canWrite: Boolean,
    val canUploadAttachments: Boolean,
)
