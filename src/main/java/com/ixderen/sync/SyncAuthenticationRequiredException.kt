/*
 * Exception whose message defaults to a Google Drive authorization notice when none is given.
 */
package com.ixderen.sync

class SyncAuthenticationRequiredException(
    message: String = "Google Drive authorization is required"
) : Exception(message)
