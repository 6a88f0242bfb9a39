package com.belberio.app.ui.profile

/**
 * Function object passing new-password input to the view model as a (String) -> Unit callback.
 */
internal class UpdateNewPassword(
    private val receiver: ProfileViewModel
) : kotlin.jvm.functions.Function1<String, kotlin.Unit> {
  override operator fun invoke(password: String) {
    receiver.updateNewPassword(password)
  }
}
