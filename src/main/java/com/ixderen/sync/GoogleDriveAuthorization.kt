/*
 * Gets Google Drive OAuth access tokens through the Play services authorization client, using one
 * of two prebuilt requests: library access, which asks for drive.file plus drive.readonly, and a
 * folder picker, which asks only for drive.file. Every Play services result, whether returned
 * directly by authorize or delivered later in an Intent, passes through resultToOutcome. That
 * yields either an Authorized outcome (token, picked file IDs, granted scopes) or a
 * NeedsUserConsent outcome holding the PendingIntent to launch. The Intent from a launched consent
 * flow is handed to folderAuthorizationResult or libraryAuthorizationResult to finish the matching
 * flow. Library paths also reject tokens that lack either scope.
 */
package com.ixderen.sync

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.tasks.await

class GoogleDriveAuthorization(context: Context) {
    /**
     * Using the application context means the client does not keep a reference to an Activity
     * passed as the context.
     */
    private val client = Identity.getAuthorizationClient(context.applicationContext)

    /**
     * Suspends until Play services answers. It may return NeedsUserConsent instead of a token, and
     * it throws SyncAuthenticationRequiredException when a token arrives without both Drive
     * scopes.
     */
    suspend fun authorizeLibraryAccess(): DriveAuthorizationOutcome {
        val result = client.authorize(libraryAccessRequest).await()
        return resultToOutcome(result).requireLibraryAccess()
    }

    /**
     * There is no scope check here: the picker asks only for drive.file, and the chosen folder
     * arrives in pickedFileIds.
     */
    suspend fun selectFolder(): DriveAuthorizationOutcome {
        val result = client.authorize(folderPickerRequest).await()
        return resultToOutcome(result)
    }

    /**
     * The client throws ApiException when the Intent does not carry a successful authorization.
     */
    @Throws(ApiException::class)
    fun folderAuthorizationResult(data: Intent): DriveAuthorizationOutcome {
        val result = client.getAuthorizationResultFromIntent(data)
        return resultToOutcome(result)
    }

    @Throws(ApiException::class)
    fun libraryAuthorizationResult(data: Intent): DriveAuthorizationOutcome {
        val result = client.getAuthorizationResultFromIntent(data)
        return resultToOutcome(result).requireLibraryAccess()
    }

    /**
     * Turns the consent case into SyncAuthenticationRequiredException, so callers get either a
     * token string or an exception, never a PendingIntent.
     */
    suspend fun accessTokenOrThrow(): String {
        return when (val outcome = authorizeLibraryAccess()) {
            is DriveAuthorizationOutcome.Authorized -> outcome.accessToken
            is DriveAuthorizationOutcome.NeedsUserConsent -> {
                throw SyncAuthenticationRequiredException()
            }
        }
    }

    private fun DriveAuthorizationOutcome.requireLibraryAccess(): DriveAuthorizationOutcome {
        // NeedsUserConsent passes through unchecked. Only an Authorized result missing a scope
        // fails; for example, granted {drive.file} alone throws.
        if (this is DriveAuthorizationOutcome.Authorized && !hasLibraryAccess(grantedScopes)) {
            throw SyncAuthenticationRequiredException(
                "Google Drive read-only access was not granted. Reconnect and approve access to existing recipes.",
            )
        }
        return this
    }

    private fun resultToOutcome(result: AuthorizationResult): DriveAuthorizationOutcome {
        // A null token becomes empty, so the single isNotBlank test covers null, empty and
        // whitespace tokens.
        val accessToken = result.accessToken.orEmpty()
        return if (accessToken.isNotBlank()) {
            // The picked IDs come as one comma-separated string. For example, " a1, ,b2" becomes
            // [a1, b2], and missing params or a missing key give an empty list.
            val pickedFileIds = result.tokenResponseParams
                ?.getString(PICKED_FILE_IDS_KEY)
                .orEmpty()
                .split(',')
                .map { it.trim() }
                .filter { it.isNotBlank() }
            DriveAuthorizationOutcome.Authorized(
                accessToken = accessToken,
                pickedFileIds = pickedFileIds,
                grantedScopes = result.grantedScopes.toSet(),
            )
        } else if (result.hasResolution()) {
            // A resolution without a PendingIntent is treated as inconsistent and raises
            // IllegalStateException through error.
            DriveAuthorizationOutcome.NeedsUserConsent(
                result.pendingIntent ?: error("Authorization reported a resolution without a PendingIntent"),
            )
        } else {
            // This is reached when there is neither a usable token nor a resolution to offer the
            // user.
            throw SyncAuthenticationRequiredException("Google did not return an access token")
        }
    }

    private val libraryAccessRequest = LIBRARY_ACCESS_SPEC.toAuthorizationRequest()

    private val folderPickerRequest = FOLDER_PICKER_SPEC.toAuthorizationRequest()

    companion object {
        const val DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file"
        const val DRIVE_READONLY_SCOPE = "https://www.googleapis.com/auth/drive.readonly"
        private const val PICKED_FILE_IDS_KEY = "picked_file_ids"

        internal val LIBRARY_ACCESS_SPEC = DriveAuthorizationRequestSpec(
            scopes = listOf(DRIVE_FILE_SCOPE, DRIVE_READONLY_SCOPE),
        )

        // Both scopes must be present; any extra granted scopes are ignored.
        internal fun hasLibraryAccess(grantedScopes: Set<String>): Boolean =
            DRIVE_FILE_SCOPE in grantedScopes && DRIVE_READONLY_SCOPE in grantedScopes

        // Forces both the consent and account prompts on every call, allows a single selection
        // with folders, and sets no MIME filter.
        internal val FOLDER_PICKER_SPEC = DriveAuthorizationRequestSpec(
            scopes = listOf(DRIVE_FILE_SCOPE),
            opensPicker = true,
            allowMultiple = false,
            mimeTypeFilter = null,
            promptForConsent = true,
            promptForAccount = true,
            allowFolderSelection = true,
        )

        private fun DriveAuthorizationRequestSpec.toAuthorizationRequest(): AuthorizationRequest {
            val builder = AuthorizationRequest.builder()
                .setRequestedScopes(scopes.map(::Scope))
                .setOptOutIncludingGrantedScopes(true)
            // With both flags set, the prompt value is 3. With neither set, setPrompt is never
            // called and the client's default prompt behaviour applies.
            if (promptForConsent || promptForAccount) {
                // Prompt flags: 1 asks for consent, 2 asks to pick an account
                builder.setPrompt(
                    (if (promptForConsent) 1 else 0) or
                        (if (promptForAccount) 2 else 0),
                )
            }
            // The picker parameters are sent only when opensPicker is true, and allowMultiple is
            // sent explicitly even when it is "false".
            if (opensPicker) {
                builder.addResourceParameter(
                    AuthorizationRequest.ResourceParameter.PICKER_OAUTH_TRIGGER,
                    "true",
                )
                builder.addResourceParameter(
                    AuthorizationRequest.ResourceParameter.PICKER_ALLOW_MULTIPLE,
                    allowMultiple.toString(),
                )
            }
            // The folder-selection parameter is added independently of opensPicker.
            if (allowFolderSelection) {
                builder.addResourceParameter(
                    AuthorizationRequest.ResourceParameter.PICKER_ALLOW_FOLDER_SELECTION,
                    "true",
                )
            }
            // A null filter adds no MIME restriction to the picker.
            mimeTypeFilter?.let { filter ->
                builder.addResourceParameter(
                    AuthorizationRequest.ResourceParameter.PICKER_MIMETYPES,
                    filter,
                )
            }
            return builder.build()
        }
    }
}
