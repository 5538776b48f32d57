/*
 * Supplies the activity's default ViewModel factory as a no-argument function, read on each call.
 */
package com.ixderen

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(
  private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory =
    activity.defaultViewModelProviderFactory
}
