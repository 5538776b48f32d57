/*
 * Builds the activity's Compose screen by passing its view model, sync settings and action
 * callbacks into IxdeRenApp.
 */
package com.ixderen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixderen.sync.SyncConfiguration
import com.ixderen.ui.IxdeRenApp

internal class MainActivityContent(
  private val activity: MainActivity,
  private val syncConfiguration: SyncConfiguration,
) {
  @Composable
  fun Content() {
    // Each callback is remembered with the activity as key, so recompositions reuse the same
    // function references until the activity instance changes; sync now always passes force =
    // true.
    IxdeRenApp(
      viewModel = activity.viewModel,
      syncConfiguration = syncConfiguration,
      onConnectDrive = remember(activity) { activity::authorizeAndConnect },
      onConnectUnraid = remember(activity) { activity::connectUnraid },
      onChangeDeviceMode = remember(activity) { activity::changeDeviceMode },
      onDisconnect = remember(activity) { activity::disconnectSync },
      onSyncNow = remember(activity) {
        { activity.syncConnectedProvider(force = true) }
      },
    )
  }
}
