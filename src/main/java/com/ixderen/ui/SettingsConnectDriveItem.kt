/*
 * Renders one settings card that starts the Drive folder connection. Inside a lazy list item it
 * draws a card whose description depends on the family-mode flag, and its button calls the
 * supplied connect callback.
 */
package com.ixderen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.runtime.Composable

internal class SettingsConnectDriveItem(private val familyMode: Boolean, private val onConnectDrive: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Family mode shows the shared-folder wording; otherwise the text walks the user through
        // picking the folder itself.
        SettingsCard(Icons.AutoMirrored.Outlined.DriveFileMove, "Connect one Google Drive folder", if (familyMode) {
            "Choose the shared cookbook folder once. In family phone mode, finished recipes and family changes sync without scanning recipe documents or showing file-review screens."
        } else {
            "In Google Picker, select the recipe folder itself—preferably from its parent—and tap Insert or Select. Do not choose an individual recipe file. Then approve read-only Drive access. This app scans only the chosen folder and its subfolders for supported recipes."
        }, "Choose folder & connect", onClick = onConnectDrive)
    }
}
