package com.ixderen

import com.ixderen.sync.GoogleDriveAuthorization

/**
 * Bound reference that always calls accessTokenOrThrow on this same authorization.
 */
private fun accessTokenOrThrowRef(authorization: GoogleDriveAuthorization) =
    authorization::accessTokenOrThrow
