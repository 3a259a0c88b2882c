/*
 * Draws a full-size shape whose curved edge travels from just below the bottom to just above the
 * top as progress goes from 0 to 1, filled with a dark vertical gradient. COVER_FROM_BOTTOM fills
 * below the edge, so the screen ends covered, while REVEAL_FROM_BOTTOM fills above it, so the
 * screen starts covered and is uncovered.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

private const val OVAL_DEPTH_FRACTION = 0.12f
private const val LEFT_CONTROL_POINT = 0.22f
private const val RIGHT_CONTROL_POINT = 0.78f

@Composable
internal fun OvalTransitionOverlay(progress: Float, mode: OvalTransitionMode, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Clamping keeps the edge between its two off-screen positions.
        val clampedProgress = progress.coerceIn(0f, 1f)
        // With a height of 1080, depth is 129.6, so the edge runs from 1209.6 to -129.6 and sits
        // at 540 when progress is 0.5.
        val depth = size.height * OVAL_DEPTH_FRACTION
        val entryCenter = size.height + depth
        val exitCenter = -depth
        val centerY = when (mode) {
            OvalTransitionMode.COVER_FROM_BOTTOM -> entryCenter + ((exitCenter - entryCenter) * clampedProgress)
            OvalTransitionMode.REVEAL_FROM_BOTTOM -> entryCenter + ((exitCenter - entryCenter) * clampedProgress)
        }
        val path = Path()
        when (mode) {
            OvalTransitionMode.COVER_FROM_BOTTOM -> {
                path.moveTo(0f, centerY)
                // Both control points sit depth below the ends, so the edge sags by three quarters
                // of depth at its middle and stays off-screen at both progress ends.
                path.cubicTo(size.width * LEFT_CONTROL_POINT, centerY + depth, size.width * RIGHT_CONTROL_POINT, centerY + depth, size.width, centerY)
                path.lineTo(size.width, size.height)
                path.lineTo(0f, size.height)
                path.close()
            }
            OvalTransitionMode.REVEAL_FROM_BOTTOM -> {
                path.moveTo(0f, 0f)
                path.lineTo(size.width, 0f)
                path.lineTo(size.width, centerY)
                path.cubicTo(size.width * RIGHT_CONTROL_POINT, centerY - depth, size.width * LEFT_CONTROL_POINT, centerY - depth, 0f, centerY)
                path.close()
            }
        }
        drawPath(
            path = path,
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFF2A2A2A), Color(0xFF101010), Color.Black),
                startY = 0f,
                endY = size.height
            )
        )
    }
}
