/*
 * Pairs a success flag with optional data and error fields, each null when absent from input.
 */
package com.belberio.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(val success: Boolean, val data: LoginData? = null, val error: String? = null)
