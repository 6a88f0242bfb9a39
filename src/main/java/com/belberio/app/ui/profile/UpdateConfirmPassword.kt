package com.belberio.app.ui.profile

/**
 * Function object passing confirm-password input to the view model as a (String) -> Unit callback.
 */
internal class UpdateConfirmPassword(
    private val receiver: ProfileViewModel
) : kotlin.jvm.functions.Function1<String, kotlin.Unit> {
  override operator fun invoke(password: String) {
    receiver.updateConfirmPassword(password)
  }
}
