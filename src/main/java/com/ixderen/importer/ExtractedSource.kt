/*
 * Extractor output: plain text plus an optional saved cover path.
 */
package com.ixderen.importer

data class ExtractedSource(
    val text: String,
    val coverImagePath: String? = null
)
