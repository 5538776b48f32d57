/*
 * Describes a Drive authorization request: the scopes, optional picker behaviour, and whether to
 * prompt for consent or an account.
 */
package com.ixderen.sync

data class DriveAuthorizationRequestSpec(
    val scopes: List<String>,
    val opensPicker: Boolean = false,
    val allowFolderSelection: Boolean = false,
    val allowMultiple: Boolean = false,
    val mimeTypeFilter: String? = null,
    val promptForConsent: Boolean = false,
    val promptForAccount: Boolean = false,
)
