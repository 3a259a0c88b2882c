/*
 * Picks a Material color scheme and a matching AppThemePalette from the AppThemeMode. On short
 * screens it also lowers the density, so dp-sized UI renders smaller. The palette and the adjusted
 * density are provided through composition locals that wrap MaterialTheme, so Material components,
 * content and AppTheme.colors all see the same mode and scale. The background, text and outline
 * colors in each Material scheme reuse that mode's palette, which keeps the two in step.
 */
package eu.zallerex.tvplayer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * The UI is scaled only on screens strictly below this height in dp; a screen exactly 480 dp tall
 * keeps its normal density.
 */
private const val SMALL_SCREEN_MAX_HEIGHT_DP = 480
/**
 * This factor multiplies the device density: at 2.0 px per dp it becomes 1.5, so a 100 dp element
 * draws 150 px instead of 200.
 */
private const val SMALL_SCREEN_UI_SCALE = 0.75f

/**
 * AppTheme.colors returns this palette in light mode, and its background, text and border also
 * feed LightColorScheme.
 */
private val LightAppThemePalette = AppThemePalette(
    background = Color(0xFFFFFFFF),
    border = Color(0xFFB0B0B0),
    focusBorder = Color(0xFFD0006F),
    text = Color(0xFF000000)
)

/**
 * This is also the default of LocalAppThemePalette, so it applies wherever no ZalleRexTheme
 * provides a palette.
 */
private val DarkAppThemePalette = AppThemePalette(
    background = Color(0xFF2B2D30),
    border = Color(0xFF4E5157),
    focusBorder = Color(0xFFF2A7C8),
    text = Color(0xFFFFFFFF)
)

private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF4E5157),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFE4E4E4),
    onPrimaryContainer = Color(0xFF000000),
    secondary = Color(0xFF62656B),
    onSecondary = Color(0xFFFFFFFF),
    background = LightAppThemePalette.background,
    onBackground = LightAppThemePalette.text,
    surface = LightAppThemePalette.background,
    onSurface = LightAppThemePalette.text,
    surfaceVariant = Color(0xFFF0F0F0),
    onSurfaceVariant = Color(0xFF404040),
    error = Color(0xFFB3261E),
    onError = Color(0xFFFFFFFF),
    outline = LightAppThemePalette.border
)

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFD0D3D8),
    onPrimary = Color(0xFF202124),
    primaryContainer = Color(0xFF4E5157),
    onPrimaryContainer = Color(0xFFFFFFFF),
    secondary = Color(0xFFB8BBC1),
    onSecondary = Color(0xFF202124),
    background = DarkAppThemePalette.background,
    onBackground = DarkAppThemePalette.text,
    surface = DarkAppThemePalette.background,
    onSurface = DarkAppThemePalette.text,
    surfaceVariant = Color(0xFF36383D),
    onSurfaceVariant = Color(0xFFD1D3D6),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    outline = DarkAppThemePalette.border
)

/**
 * The dark default keeps AppTheme.colors usable outside ZalleRexTheme. Changing the palette
 * recomposes the whole subtree.
 */
internal val LocalAppThemePalette = staticCompositionLocalOf { DarkAppThemePalette }

@Composable
fun ZalleRexTheme(
    mode: AppThemeMode = AppThemeMode.DARK,
    content: @Composable () -> Unit
) {
    // The scheme and the palette are chosen by two separate when expressions on the same mode, so
    // a new mode needs an entry in both.
    val colorScheme = when (mode) {
        AppThemeMode.LIGHT -> LightColorScheme
        AppThemeMode.DARK -> DarkColorScheme
    }
    val appThemePalette = when (mode) {
        AppThemeMode.LIGHT -> LightAppThemePalette
        AppThemeMode.DARK -> DarkAppThemePalette
    }
    val configuration = LocalConfiguration.current
    val baseDensity = LocalDensity.current
    // Shrink the whole UI on low screens; font scale is kept as is
    val scaledDensity = if (configuration.screenHeightDp < SMALL_SCREEN_MAX_HEIGHT_DP) {
        // Text sized in sp shrinks too, because sp converts through density as well as fontScale;
        // only the user's font scale itself is left untouched.
        Density(
            density = baseDensity.density * SMALL_SCREEN_UI_SCALE,
            fontScale = baseDensity.fontScale
        )
    } else {
        baseDensity
    }

    // These locals are provided outside MaterialTheme, so Material components and content both
    // measure with the scaled density and read the chosen palette.
    CompositionLocalProvider(
        LocalAppThemePalette provides appThemePalette,
        LocalDensity provides scaledDensity
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
