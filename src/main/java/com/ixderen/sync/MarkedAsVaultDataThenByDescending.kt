/*
 * Extends a previous comparator so that, on ties, candidates marked as vault data come first. The
 * arguments are swapped to get descending order.
 */
package com.ixderen.sync

private class MarkedAsVaultDataThenByDescending(private val previous: Comparator<DriveDataFolderCandidate>) : Comparator<DriveDataFolderCandidate> {
    override fun compare(a: DriveDataFolderCandidate, b: DriveDataFolderCandidate): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result
        return compareValues(b.markedAsVaultData, a.markedAsVaultData)
    }
}
