package com.ixderen.ui

/**
 * reasonText skips zero counts, giving an empty string when total is 0; only the same-title phrase
 * switches between singular and plural.
 */
data class DriveReviewSummary(val missingFields: Int = 0, val sameTitle: Int = 0, val missingFieldsAndSameTitle: Int = 0, val changedSource: Int = 0, val other: Int = 0) { val total: Int get() = missingFields + sameTitle + missingFieldsAndSameTitle + changedSource + other; fun reasonText(): String = buildList { if (missingFields > 0) add("$missingFields missing required fields"); if (sameTitle > 0) add("$sameTitle same-title ${if (sameTitle == 1) "conflict" else "conflicts"}"); if (missingFieldsAndSameTitle > 0) add("$missingFieldsAndSameTitle with both missing fields and a same-title conflict"); if (changedSource > 0) add("$changedSource changed after installation"); if (other > 0) add("$other with another review issue") }.joinToString(" • ") }
