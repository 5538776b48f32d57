/*
 * Defines a closeable remote backend that lists, downloads and writes sync objects. Listing recipe
 * sources defaults to empty, and downloading one throws unless a backend overrides it.
 */
package com.ixderen.sync

import java.io.Closeable

interface SyncProvider : Closeable {
    suspend fun capabilities(): SyncCapabilities

    suspend fun listObjects(): List<RemoteObject>

    suspend fun listRecipeSources(): List<RemoteRecipeSource> = emptyList()

    suspend fun download(remote: RemoteObject): ByteArray

    suspend fun downloadRecipeSource(source: RemoteRecipeSource): RecipeSourcePayload {
        throw UnsupportedOperationException("This sync provider cannot import recipe documents")
    }

    /**
     * Returns null by default, meaning the backend offers no URI for a source.
     */
    fun sourceUri(source: RemoteRecipeSource): String? = null

    suspend fun upsert(
        key: RemoteKey,
        content: ByteArray,
        mimeType: String,
        expected: RemoteObject? = null,
    ): RemoteObject

    /**
     * The result is nullable, unlike upsert, which always returns an object.
     */
    suspend fun uploadAttachment(
        ownerType: EntityType,
        ownerId: String,
        attachmentKind: String,
        displayName: String,
        content: ByteArray,
        mimeType: String,
        expected: RemoteObject? = null,
    ): RemoteObject?

    override fun close() = Unit
}
