/*
 * A (Boolean) -> Unit callable that passes each notifications toggle value to the view model's
 * updateNotificationsEnabled.
 */
package com.belberio.app.ui.profile

internal class UpdateNotificationsEnabled(
    private val receiver: ProfileViewModel
) : (Boolean) -> Unit {
  override operator fun invoke(enabled: Boolean) {
    receiver.updateNotificationsEnabled(enabled)
  }
}
