/*
 * Carries the per-run counts from a Drive recipe ingestion pass.
 */
package com.ixderen.sync

data class DriveIngestionResult(
    val discovered: Int,
    val imported: Int,
    val needsReview: Int,
    val failed: Int,
    val duplicates: Int,
    val unchanged: Int,
    val remaining: Int,
)
