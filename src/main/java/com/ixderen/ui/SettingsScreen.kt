/*
 * Builds the sync settings screen as a lazy list of cards from the current SyncConfiguration and
 * the drive review summary. The status card is added only while sync is enabled; the drive card
 * and the server sign-in card are always added below it. The sign-in card keeps its own draft
 * fields in saveable state, seeded from the configuration, and hands them to onConnectUnraid only
 * when Sign in is tapped. Every other change goes straight out through a callback, so the caller
 * must pass back an updated configuration before the screen changes. Two private extensions turn a
 * device mode into its label and an optional timestamp into text.
 */
package com.ixderen.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ixderen.sync.DeviceSyncMode
import com.ixderen.sync.SyncConfiguration
import com.ixderen.sync.SyncProviderType
import java.text.DateFormat
import java.util.Date

/**
 * The sync settings: the Google Drive card, the Unraid sign-in form, and while sync is on its
 * status with the device-mode switch, the review summary, Sync now and Disconnect.
 */
@Composable
internal fun SettingsScreen(
    contentPadding: PaddingValues,
    syncConfiguration: SyncConfiguration,
    driveReviewSummary: DriveReviewSummary,
    onConnectDrive: () -> Unit,
    onConnectUnraid: (String, String, String, DeviceSyncMode) -> Unit,
    onChangeDeviceMode: (DeviceSyncMode) -> Unit,
    onDisconnect: () -> Unit,
    onSyncNow: () -> Unit,
    onReviewDriveImports: () -> Unit,
) {
    // This is worked out here only for the drive item; the status card derives it again from the
    // same configuration.
    val familyMode = syncConfiguration.deviceMode == DeviceSyncMode.FAMILY_MEMBER
    LazyColumn(
        Modifier.fillMaxSize().padding(contentPadding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (syncConfiguration.enabled) {
            item { SyncStatusCard(syncConfiguration, driveReviewSummary, onChangeDeviceMode, onDisconnect, onSyncNow, onReviewDriveImports) }
        }
        // SettingsConnectDriveItem returns a content lambda, which is then invoked with this
        // item's LazyItemScope as its receiver.
        item { SettingsConnectDriveItem(familyMode, onConnectDrive)(this) }
        item { UnraidSignInCard(syncConfiguration, onConnectUnraid) }
    }
}

@Composable
private fun UnraidSignInCard(
    syncConfiguration: SyncConfiguration,
    onConnectUnraid: (String, String, String, DeviceSyncMode) -> Unit,
) {
    // rememberSaveable seeds these fields from the configuration only on first composition and
    // keeps them across recreation. A later configuration therefore never overwrites what the user
    // has typed.
    var serverUrl by rememberSaveable { mutableStateOf(syncConfiguration.serverUrl.orEmpty()) }
    var username by rememberSaveable { mutableStateOf(syncConfiguration.serverUsername.orEmpty()) }
    // The password is never kept on screen after a restart; the credential store holds it.
    var password by rememberSaveable { mutableStateOf("") }
    // The mode choice is a local draft, separate from the switch in the status card, and is sent
    // only together with the sign-in.
    var deviceMode by rememberSaveable { mutableStateOf(syncConfiguration.deviceMode) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Sign in to an Unraid server", style = MaterialTheme.typography.titleMedium)
            Text("The WebDAV share that holds the family's recipe folder.", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(serverUrl, { serverUrl = it }, Modifier.fillMaxWidth(), label = { Text("Server address") }, singleLine = true)
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // One row is drawn per enum entry, in declaration order. The whole row is selectable,
            // and the radio button's onClick is null, so the row alone handles the tap.
            DeviceSyncMode.entries.forEach { mode ->
                Row(
                    Modifier.fillMaxWidth().selectable(deviceMode == mode, onClick = { deviceMode = mode }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = deviceMode == mode, onClick = null)
                    Text(mode.label(), Modifier.padding(start = 8.dp))
                }
            }
            // The button is enabled only when the address and username contain non-whitespace text
            // and the password is non-empty; the password is checked with isNotEmpty, not
            // isNotBlank. All four values are passed exactly as typed, untrimmed.
            Button(
                onClick = { onConnectUnraid(serverUrl, username, password, deviceMode) },
                enabled = serverUrl.isNotBlank() && username.isNotBlank() && password.isNotEmpty(),
            ) { Text("Sign in") }
        }
    }
}

@Composable
private fun SyncStatusCard(
    configuration: SyncConfiguration,
    reviews: DriveReviewSummary,
    onChangeDeviceMode: (DeviceSyncMode) -> Unit,
    onDisconnect: () -> Unit,
    onSyncNow: () -> Unit,
    onReviewDriveImports: () -> Unit,
) {
    val familyMode = configuration.deviceMode == DeviceSyncMode.FAMILY_MEMBER
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The folder name is preferred, then the folder id, then an empty string when both are
            // null, which gives just "Connected to ".
            Text("Connected to ${configuration.folderName ?: configuration.folderId.orEmpty()}", style = MaterialTheme.typography.titleMedium)
            if (configuration.provider == SyncProviderType.UNRAID_WEBDAV) {
                Text("${configuration.serverUrl.orEmpty()} as ${configuration.serverUsername.orEmpty()}")
            }
            Text("Last sync: ${configuration.lastSuccessfulSyncEpochMillis.asTime()}")
            Text("Last attempt: ${configuration.lastAttemptEpochMillis.asTime()}")
            // The error line appears, in the theme's error colour, only while lastError is
            // non-null.
            configuration.lastError?.let { Text("Last error: $it", color = MaterialTheme.colorScheme.error) }
            if (configuration.readOnly) Text("Read-only: changes on this phone are not uploaded")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Family member phone", Modifier.weight(1f))
                // The switch shows the mode from the configuration and requests the opposite mode
                // on each tap. It holds no local state, so it stays where it is until the caller
                // passes in a configuration with the new mode.
                Switch(
                    checked = familyMode,
                    onCheckedChange = { onChangeDeviceMode(if (it) DeviceSyncMode.FAMILY_MEMBER else DeviceSyncMode.COOKBOOK_MANAGER) },
                )
            }
            // The scan counts and review prompt appear only for a manager device, whose label says
            // it scans and imports files; family phones skip them.
            if (!familyMode) {
                Text(
                    "Last scan: ${configuration.lastScanDiscovered} found, ${configuration.lastScanImported} imported, " +
                        "${configuration.lastScanNeedsReview} need review, ${configuration.lastScanFailed} failed, " +
                        "${configuration.lastScanDuplicates} duplicates, ${configuration.lastScanRemaining} remaining",
                )
                if (reviews.total > 0) {
                    // Singular wording is used for exactly one: a total of 1 reads "1 recipe needs
                    // review", and 3 reads "3 recipes need review".
                    Text("${reviews.total} ${if (reviews.total == 1) "recipe needs" else "recipes need"} review: ${reviews.reasonText()}")
                    Button(onClick = onReviewDriveImports) { Text("Review") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onSyncNow) { Text("Sync now") }
                OutlinedButton(onClick = onDisconnect) { Text("Disconnect") }
            }
        }
    }
}

/**
 * This when is an expression over the enum, so it must be exhaustive: adding a mode fails to
 * compile until the mode gets a label here.
 */
private fun DeviceSyncMode.label(): String = when (this) {
    DeviceSyncMode.COOKBOOK_MANAGER -> "Cookbook manager (scans and imports recipe files)"
    DeviceSyncMode.FAMILY_MEMBER -> "Family member (finished recipes only)"
}

/**
 * Null becomes "Never". Otherwise the epoch millis are formatted with the default locale's medium
 * date style and short time style.
 */
private fun Long?.asTime(): String =
    this?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) } ?: "Never"
