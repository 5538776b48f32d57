/*
 * Immutable data value pairing a server name with a count of supported recipes.
 */
package com.ixderen.sync

data class WebDavConnectionSummary(
    val serverName: String,
    val supportedRecipeCount: Int
)
