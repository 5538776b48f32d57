/*
 * Progress reported through onProgress during PDF extraction; page counts default to zero.
 */
package com.ixderen.importer

data class ExtractionProgress(
    val displayName: String,
    val page: Int = 0,
    val pageCount: Int = 0,
    val message: String
)
