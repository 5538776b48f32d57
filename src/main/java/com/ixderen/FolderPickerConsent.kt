/*
 * Handles the Drive folder picker result: an authorized outcome with a chosen folder moves on to a
 * library access request, and a missing folder is shown as a message.
 */
package com.ixderen

import android.content.Intent
import com.ixderen.sync.DriveAuthorizationOutcome

internal class FolderPickerConsent(
  private val activity: MainActivity,
  private val data: Intent,
) {
  suspend fun perform() {
    // Thrown errors are caught and shown; outcomes other than Authorized end quietly.
    runCatching { activity.driveAuthorization.folderAuthorizationResult(data) }
      .onSuccess { outcome ->
        if (outcome !is DriveAuthorizationOutcome.Authorized) return
        val folderId = outcome.selectedFolderId ?: run {
          activity.showMessage("No Google Drive folder was selected")
          return
        }
        activity.requestLibraryAccess(folderId, outcome.accessToken)
      }.onFailure { error ->
        activity.showMessage(error.message ?: "Google Drive authorization failed")
      }
  }
}
