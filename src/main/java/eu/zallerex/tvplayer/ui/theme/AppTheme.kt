package eu.zallerex.tvplayer.ui.theme

import androidx.compose.runtime.Composable

object AppTheme {
    /**
     * Outside ZalleRexTheme this falls back to the dark palette.
     */
    val colors: AppThemePalette
        @Composable
        get() = LocalAppThemePalette.current
}
