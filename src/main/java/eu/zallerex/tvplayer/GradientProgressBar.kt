/*
 * Draws a thin rounded progress bar: a dark track across the full width, then a fill from the left
 * edge painted with a gradient that an infinite transition keeps sliding sideways, so the bar
 * redraws continuously while shown.
 */
package eu.zallerex.tvplayer

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun GradientProgressBar(
    progress: Float,
    modifier: Modifier = Modifier
) {
    // Out-of-range input is clamped, so 1.5 fills the full width and -0.2 draws no fill.
    val animatedProgress = progress.coerceIn(0f, 1f)
    val shift = rememberInfiniteTransition(label = "progress_gradient_transition")
    // Cycles from 0 to 1 in 1200 ms, then reverses.
    val gradientOffset = shift.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "progress_gradient_offset"
    )

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
    ) {
        val corner = size.height / 2f
        drawRoundRect(
            color = Color(0xFF3A3A3A),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(corner, corner)
        )

        // For example, progress 0.4 on a 200 px wide bar gives an 80 px fill.
        val progressWidth = size.width * animatedProgress
        // The gradient spans three bar widths whatever the progress: offset 0 gives -w to 2w and
        // offset 1 gives 0 to 3w, so the colours slide one width while the fill shows only a
        // window of them.
        drawRoundRect(
            brush = Brush.horizontalGradient(
                colors = listOf(
                    Color(0xFFE100FF),
                    Color(0xFFFF7A00),
                    Color(0xFFFFD400),
                    Color(0xFFE100FF)
                ),
                startX = (-size.width + size.width * gradientOffset.value),
                endX = (size.width * 2f + size.width * gradientOffset.value)
            ),
            topLeft = Offset.Zero,
            size = size.copy(width = progressWidth),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(corner, corner)
        )
    }
}
