/*
 * Uploads or updates a non-attachment entity under a name taken from its key. Attachments are
 * refused because their names need extra parts.
 */
package com.ixderen.sync

internal suspend fun upsert(
    key: RemoteKey,
    content: ByteArray,
    mimeType: String,
    expected: RemoteObject?,
    provider: GoogleDriveRestProvider,
): RemoteObject {
    require(key.type != EntityType.ATTACHMENT) { "Use uploadAttachment for attachments" }
    return provider.upsertFile(GoogleDriveRestProvider.objectName(key), provider.keyProperties(key), content, mimeType, expected)
}
