/*
 * Sorts folder candidates so those that allow adding children come first.
 */
package com.ixderen.sync

private object CanAddChildrenDescending : Comparator<DriveDataFolderCandidate> {
    override fun compare(a: DriveDataFolderCandidate, b: DriveDataFolderCandidate): Int =
        compareValues(b.canAddChildren, a.canAddChildren)
}
