/*
 * Carries downloaded bytes with the name and MIME type to use.
 */
package com.ixderen.sync

data class RecipeSourcePayload(val bytes: ByteArray, val effectiveName: String, val effectiveMimeType: String)
