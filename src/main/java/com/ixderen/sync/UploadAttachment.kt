/*
 * Uploads attachment content to Drive. The file name is built from owner type, owner id, kind and
 * display name, and the file is tagged with properties from an ATTACHMENT remote key.
 */
package com.ixderen.sync

internal suspend fun uploadAttachment(
    ownerType: EntityType,
    ownerId: String,
    attachmentKind: String,
    displayName: String,
    mimeType: String,
    content: ByteArray,
    expected: RemoteObject?,
    provider: GoogleDriveRestProvider,
): RemoteObject {
    // An owner type outside the syncable set fails here with IllegalArgumentException.
    require(ownerType in GoogleDriveRestProvider.SYNCABLE_ENTITY_TYPES) { "Unsupported attachment owner: $ownerType" }
    // Line breaks and NUL characters become underscores; the name is capped at 120 characters.
    val safeName = displayName.replace(Regex("[\\r\\n\\u0000]"), "_").take(120)
    val key = RemoteKey(EntityType.ATTACHMENT, ownerId, ownerType, attachmentKind)
    // The parts are joined by double underscores. For example, the display name "a\nb" ends the
    // name as "__a_b".
    val name = "attachment__${ownerType.wireName}__${GoogleDriveRestProvider.safeId(ownerId)}__${GoogleDriveRestProvider.safeId(attachmentKind)}__$safeName"
    return provider.upsertFile(name, provider.keyProperties(key), content, mimeType, expected)
}
