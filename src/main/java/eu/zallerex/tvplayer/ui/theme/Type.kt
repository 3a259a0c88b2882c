/*
 * Builds the Material Typography that ZalleRexTheme passes to MaterialTheme, overriding only
 * bodyLarge; every other style keeps the Material3 default.
 */
package eu.zallerex.tvplayer.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Line height is 1.5 times this font size, and all three sp values shrink under the small-screen
 * density.
 */
private val BodyFontSize = 16.sp
private val BodyLineHeight = 24.sp
private val BodyLetterSpacing = 0.5.sp

val Typography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = BodyFontSize,
        lineHeight = BodyLineHeight,
        letterSpacing = BodyLetterSpacing
    )
)
