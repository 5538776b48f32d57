/*
 * Extends a previous comparator by breaking its ties on createdTime, compared as strings in
 * ascending order.
 */
package com.ixderen.sync

private class CreatedTimeThenBy(private val previous: Comparator<DriveDataFolderCandidate>) : Comparator<DriveDataFolderCandidate> {
    override fun compare(a: DriveDataFolderCandidate, b: DriveDataFolderCandidate): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result
        // A missing createdTime counts as empty, so it sorts before any non-empty value.
        return compareValues(a.createdTime ?: "", b.createdTime ?: "")
    }
}
