/*
 * Exposes the activity's ViewModel store as a no-argument function, read on each call.
 */
package com.ixderen

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class DefaultViewModelStoreProvider(
  private val activity: ComponentActivity,
) : () -> ViewModelStore {
  override fun invoke(): ViewModelStore = activity.viewModelStore
}
