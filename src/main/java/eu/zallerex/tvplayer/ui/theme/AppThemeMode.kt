/*
 * Selects which palette and Material color scheme ZalleRexTheme provides.
 */
package eu.zallerex.tvplayer.ui.theme

enum class AppThemeMode {
    LIGHT,
    DARK
}
