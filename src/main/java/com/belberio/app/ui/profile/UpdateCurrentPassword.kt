/*
 * A (String) -> Unit callable that passes each current-password value to the view model's
 * updateCurrentPassword.
 */
package com.belberio.app.ui.profile

internal class UpdateCurrentPassword(
    private val receiver: ProfileViewModel
) : (String) -> Unit {
  override operator fun invoke(password: String) {
    receiver.updateCurrentPassword(password)
  }
}
