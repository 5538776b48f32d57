/*
 * Holds the chosen data folder, or null, plus the recognized folder IDs.
 */
package com.ixderen.sync

internal data class DriveDataFolderResolution(
    val selected: DriveDataFolderCandidate?,
    val recognizedFolderIds: Set<String>,
)
