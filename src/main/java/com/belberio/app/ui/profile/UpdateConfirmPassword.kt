/*
 * A (String) -> Unit callable that passes each confirm-password value to the view model's
 * updateConfirmPassword.
 */
package com.belberio.app.ui.profile

internal class UpdateConfirmPassword(
    private val receiver: ProfileViewModel
) : (String) -> Unit {
  override operator fun invoke(password: String) {
    receiver.updateConfirmPassword(password)
  }
}
