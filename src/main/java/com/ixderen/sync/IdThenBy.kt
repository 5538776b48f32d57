/*
 * Extends a previous comparator by breaking its remaining ties on id in ascending order.
 */
package com.ixderen.sync

private class IdThenBy(private val previous: Comparator<DriveDataFolderCandidate>) : Comparator<DriveDataFolderCandidate> {
    override fun compare(a: DriveDataFolderCandidate, b: DriveDataFolderCandidate): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result
        return compareValues(a.id, b.id)
    }
}
