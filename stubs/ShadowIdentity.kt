// Stands in for Google sign-in (Google Play services' Identity authorization client and its Drive
// picker), which cannot run under Robolectric. Identity.getAuthorizationClient hands out a client that
// grants the requested scopes with the token the Drive replacement accepts (DriveReplacement.TOKEN).
// The picker, and scopes not granted yet, need the user: authorize then answers with a consent
// PendingIntent, and GoogleConsentScreen.approve is the user approving the screen it opened. The picker
// picks the folder id set by -Dixderen.drive.pickerFolderId (default DriveReplacement.ROOT_FOLDER_ID;
// blank picks nothing). Granted scopes are kept in the app's data, as Play services keeps them.
package com.ixderen.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Identity::class, isInAndroidSdk = false)
class ShadowIdentity {
    companion object {
        @JvmStatic
        @Implementation
        fun getAuthorizationClient(context: Context): AuthorizationClient {
            acceptPatchLikeAndroid()
            return StandInAuthorizationClient(context.applicationContext)
        }
    }
}

class StandInAuthorizationClient(private val context: Context) : AuthorizationClient {
    override fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val scopes = request.requestedScopes.map { it.scopeUri }
        val picker = request.getResourceParameter(AuthorizationRequest.ResourceParameter.PICKER_OAUTH_TRIGGER) == "true"
        if (!picker && GoogleConsentScreen.granted(context).containsAll(scopes)) {
            return Tasks.forResult(GoogleConsentScreen.result(scopes, null))
        }
        val screen = Intent(GoogleConsentScreen.ACTION)
            .putStringArrayListExtra(GoogleConsentScreen.SCOPES, ArrayList(scopes))
            .putExtra(GoogleConsentScreen.PICKER, picker)
        val consent = PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Tasks.forResult(AuthorizationResult(null, null, null, emptyList(), null, consent))
    }

    override fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
        intent?.getParcelableExtra(GoogleConsentScreen.RESULT, AuthorizationResult::class.java)
            ?: throw ApiException(Status(CommonStatusCodes.CANCELED))

    override fun revokeAccess(request: RevokeAccessRequest): Task<Void> = throw UnsupportedOperationException()

    override fun clearToken(request: ClearTokenRequest): Task<Void> = throw UnsupportedOperationException()

    override fun getApiKey() = throw UnsupportedOperationException()
}

object GoogleConsentScreen {
    const val PICKER_FOLDER_PROPERTY = "ixderen.drive.pickerFolderId"
    internal const val ACTION = "com.ixderen.stubs.GOOGLE_CONSENT"
    internal const val SCOPES = "scopes"
    internal const val PICKER = "picker"
    internal const val RESULT = "authorization_result"
    private const val PICKED_FILE_IDS = "picked_file_ids"

    /** The user approves the consent screen the app opened last; its answer goes back to the app. */
    fun approve(activity: ComponentActivity) {
        val screen = shadowOf(activity.application).nextStartedActivity
        check(screen?.action == ACTION) { "No Google consent screen is open" }
        val scopes = screen.getStringArrayListExtra(SCOPES).orEmpty()
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putStringSet(GRANTED, granted(activity) + scopes).commit()
        val picked = if (screen.getBooleanExtra(PICKER, false)) {
            System.getProperty(PICKER_FOLDER_PROPERTY, DriveReplacement.ROOT_FOLDER_ID)
        } else null
        val request = checkNotNull(shadowOf(activity).lastIntentSenderRequest)
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().putExtra(RESULT, result(scopes, picked)))
    }

    internal fun granted(context: Context): Set<String> =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getStringSet(GRANTED, null).orEmpty()

    internal fun result(scopes: List<String>, pickedFolderId: String?) = AuthorizationResult(
        null, DriveReplacement.TOKEN, null, scopes, null, null,
        Bundle().apply { if (!pickedFolderId.isNullOrBlank()) putString(PICKED_FILE_IDS, pickedFolderId) },
    )

    private const val PREFERENCES = "play_services_authorization"
    private const val GRANTED = "granted_scopes"
}
