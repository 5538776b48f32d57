package com.ixderen.sync

/**
 * selected may be null whatever recognizedFolderIds holds, including an empty set.
 */
private data class DriveDataFolderResolution(
    val selected: DriveDataFolderCandidate?,
    val recognizedFolderIds: Set<String>,
)
