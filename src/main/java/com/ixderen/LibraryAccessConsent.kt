/*
 * Completes Drive library authorization for an already chosen folder and then connects the
 * activity to it. Success and a thrown error both clear the pending folder and the in-progress
 * flag before acting.
 */
package com.ixderen

import android.content.Intent
import com.ixderen.sync.DriveAuthorizationOutcome

internal class LibraryAccessConsent(
  private val activity: MainActivity,
  private val data: Intent,
  private val folderId: String,
) {
  suspend fun perform() {
    runCatching { activity.driveAuthorization.libraryAuthorizationResult(data) }
      .onSuccess { outcome ->
        if (outcome !is DriveAuthorizationOutcome.Authorized) return
        // Only an Authorized outcome clears this state; other outcomes leave it set.
        activity.pendingDriveFolderId = null
        activity.foregroundAuthorizationInProgress = false
        activity.completeDriveConnection(folderId)
      }.onFailure { error ->
        activity.pendingDriveFolderId = null
        activity.foregroundAuthorizationInProgress = false
        activity.showMessage(
          error.message ?: "Google Drive library authorization failed",
        )
      }
  }
}
