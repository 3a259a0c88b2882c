/*
 * Holds the four app-specific colors that screens read through AppTheme.colors.
 */
package eu.zallerex.tvplayer.ui.theme

import androidx.compose.ui.graphics.Color

data class AppThemePalette(
    val background: Color,
    val border: Color,
    val focusBorder: Color,
    val text: Color
)
