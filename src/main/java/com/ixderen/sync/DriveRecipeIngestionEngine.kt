package com.ixderen.sync

import android.content.Context
import com.ixderen.data.DriveImportRecord
import com.ixderen.data.VaultRepository

/**
 * Walks the connected folder for recipe documents and imports them. Placeholder: the scan belongs
 * to the issue "Recipe-document scan".
 */
class DriveRecipeIngestionEngine(
    private val context: Context,
    private val repository: VaultRepository,
    private val provider: SyncProvider,
    private val wasEmptyAtStart: Boolean,
) {
    suspend fun scan(): DriveIngestionResult =
        throw NotImplementedError("Recipe-document scan belongs to issue: Recipe-document scan")

    companion object {
        fun isSameRevisionFailure(record: DriveImportRecord?, source: RemoteRecipeSource): Boolean =
            throw NotImplementedError("Same-revision failure check belongs to issue: Recipe-document scan")
    }
}
