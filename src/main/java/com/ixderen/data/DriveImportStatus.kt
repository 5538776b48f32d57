/*
 * Gathers the import status strings as compile-time constants.
 */
package com.ixderen.data

object DriveImportStatus {
    const val INSTALLED = "installed"
    const val DUPLICATE = "duplicate"
    const val NEEDS_REVIEW = "needs_review"
    const val FAILED = "failed"
}
