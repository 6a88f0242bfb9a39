/*
 * Named colour constants for the theme, each a packed ARGB Long.
 */
package com.belberio.app.ui.theme

import androidx.compose.ui.graphics.Color

val Blue700 = Color(0xFF1976D2)
val Green500 = Color(0xFF4CAF50)
val Orange500 = Color(0xFFFF9800)
val Red500 = Color(0xFFF44336)
val Grey500 = Color(0xFF9E9E9E)
