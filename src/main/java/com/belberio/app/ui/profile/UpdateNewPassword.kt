/*
 * A (String) -> Unit callable that passes each new-password value to the view model's
 * updateNewPassword.
 */
package com.belberio.app.ui.profile

internal class UpdateNewPassword(
    private val receiver: ProfileViewModel
) : (String) -> Unit {
  override operator fun invoke(password: String) {
    receiver.updateNewPassword(password)
  }
}
