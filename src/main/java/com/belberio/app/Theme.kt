/*
 * Wraps content in MaterialTheme with a fixed light scheme built from four theme colours; only
 * primary, secondary, tertiary and error are set, and the rest keep the defaults of
 * lightColorScheme.
 */
package com.belberio.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.belberio.app.ui.theme.Blue700
import com.belberio.app.ui.theme.Green500
import com.belberio.app.ui.theme.Orange500
import com.belberio.app.ui.theme.Red500

private val LightColors = lightColorScheme(
    primary = Blue700,
    secondary = Green500,
    tertiary = Orange500,
    error = Red500
)

/**
 * The app always uses the light scheme.
 */
@Composable
fun BelbeRioAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
