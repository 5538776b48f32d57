@file:JvmName("DriveReviewSummaryKt")

package com.ixderen.ui

import com.ixderen.data.DriveImportRecord

/**
 * Each record counts once, so total equals records.size; a message matching both phrases goes only
 * to the combined bucket, and a null message counts as other.
 */
fun summarizeDriveReviews(records: List<DriveImportRecord>): DriveReviewSummary { var missing = 0; var sameTitle = 0; var bothIssues = 0; var changed = 0; var other = 0; records.forEach { record -> val message = record.message.orEmpty(); val hasMissingFields = message.contains("required fields", ignoreCase = true); val hasSameTitle = message.contains("same title", ignoreCase = true); when { hasMissingFields && hasSameTitle -> bothIssues += 1; hasMissingFields -> missing += 1; hasSameTitle -> sameTitle += 1; message.contains("changed after", ignoreCase = true) -> changed += 1; else -> other += 1 } }; return DriveReviewSummary(missing, sameTitle, bothIssues, changed, other) }
