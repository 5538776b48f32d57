/*
 * Sorts drive import records into review-reason counts by matching phrases in each record's
 * message, and DriveReviewSummary sums those counts and renders them as one reason line.
 */
package com.ixderen.ui

import com.ixderen.data.DriveImportRecord

/**
 * Zero counts are skipped and the rest are joined by a bullet, so missingFields 2 and
 * changedSource 1 give "2 missing required fields • 1 changed after installation".
 */
data class DriveReviewSummary(val missingFields: Int = 0, val sameTitle: Int = 0, val missingFieldsAndSameTitle: Int = 0, val changedSource: Int = 0, val other: Int = 0) { val total: Int get() = missingFields + sameTitle + missingFieldsAndSameTitle + changedSource + other; fun reasonText(): String = buildList { if (missingFields > 0) add("$missingFields missing required fields"); if (sameTitle > 0) add("$sameTitle same-title ${if (sameTitle == 1) "conflict" else "conflicts"}"); if (missingFieldsAndSameTitle > 0) add("$missingFieldsAndSameTitle with both missing fields and a same-title conflict"); if (changedSource > 0) add("$changedSource changed after installation"); if (other > 0) add("$other with another review issue") }.joinToString(" • ") }

/**
 * Matching ignores case, and each record is counted once: a message with both phrases goes only to
 * bothIssues, and a null message becomes empty and falls to other.
 */
fun summarizeDriveReviews(records: List<DriveImportRecord>): DriveReviewSummary { var missing = 0; var sameTitle = 0; var bothIssues = 0; var changed = 0; var other = 0; records.forEach { record -> val message = record.message.orEmpty(); val hasMissingFields = message.contains("required fields", ignoreCase = true); val hasSameTitle = message.contains("same title", ignoreCase = true); when { hasMissingFields && hasSameTitle -> bothIssues += 1; hasMissingFields -> missing += 1; hasSameTitle -> sameTitle += 1; message.contains("changed after", ignoreCase = true) -> changed += 1; else -> other += 1 } }; return DriveReviewSummary(missing, sameTitle, bothIssues, changed, other) }
