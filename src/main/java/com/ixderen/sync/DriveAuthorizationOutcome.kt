/*
 * Represents a Drive authorization result: either an access token with any picked files and
 * granted scopes, or an intent that still needs user consent.
 */
package com.ixderen.sync

import android.app.PendingIntent

sealed interface DriveAuthorizationOutcome {
    data class Authorized(
        val accessToken: String,
        val pickedFileIds: List<String> = emptyList(),
        val grantedScopes: Set<String> = emptySet(),
    ) : DriveAuthorizationOutcome {
        /**
         * Null unless exactly one file was picked.
         */
        val selectedFolderId: String?
            get() = pickedFileIds.singleOrNull()
    }

    data class NeedsUserConsent(
        val pendingIntent: PendingIntent,
    ) : DriveAuthorizationOutcome
}
