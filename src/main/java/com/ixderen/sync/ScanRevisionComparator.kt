/*
 * Orders scan candidates, each a remote source paired with its optional import record, by whether
 * DriveRecipeIngestionEngine.isSameRevisionFailure reports true for them.
 */
package com.ixderen.sync

import com.ixderen.data.DriveImportRecord

private class ScanRevisionComparator : Comparator<Pair<RemoteRecipeSource, DriveImportRecord?>> {
    override fun compare(
        a: Pair<RemoteRecipeSource, DriveImportRecord?>,
        b: Pair<RemoteRecipeSource, DriveImportRecord?>,
    ): Int {
        val aError = DriveRecipeIngestionEngine.isSameRevisionFailure(a.second, a.first)
        val bError = DriveRecipeIngestionEngine.isSameRevisionFailure(b.second, b.first)
        // compareValues on Booleans puts false before true, so pairs reporting false sort first
        // and equal flags compare as ties.
        return compareValues(aError, bError)
    }
}
