/*
 * A (String) -> Unit callable that passes each email value to the view model's updateEmail.
 */
package com.belberio.app.ui.profile

internal class UpdateEmail(
    private val receiver: ProfileViewModel
) : (String) -> Unit {
  override operator fun invoke(email: String) {
    receiver.updateEmail(email)
  }
}
