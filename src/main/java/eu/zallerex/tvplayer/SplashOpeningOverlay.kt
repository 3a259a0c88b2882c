/*
 * Draws a dark overlay whose top edge is a downward-bulging curve. As progress runs from 0 to 1,
 * the curve sweeps from above the canvas to below it, revealing content from the top. During the
 * second half of progress, the overlay's alpha eases from 1 to 0.8.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import kotlin.ranges.coerceIn

/**
 * Alpha stays at 1 until progress reaches this value.
 */
private const val ALPHA_TRANSITION_START = 0.5f
private const val FINAL_OVERLAY_ALPHA = 0.80f
/**
 * This is the curve's reference depth as a fraction of canvas height. The actual dip of the curve
 * is three quarters of it.
 */
private const val DEFAULT_OVAL_DEPTH_FRACTION = 0.15f
private const val LEFT_CONTROL_POINT = 0.22f
private const val RIGHT_CONTROL_POINT = 0.78f

@Composable
fun SplashOpeningOverlay(
    progress: Float,
    modifier: Modifier = Modifier,
    ovalDepthFraction: Float = DEFAULT_OVAL_DEPTH_FRACTION
) {
    Canvas(
        modifier = modifier
    ) {
        val normalizedProgress = progress.coerceIn(0f, 1f)
        val normalizedOvalDepth = ovalDepthFraction.coerceIn(0f, 1f)
        val ovalDepth = size.height * normalizedOvalDepth
        // The sweep starts and ends one depth beyond the edges, so the whole curve lies outside
        // the canvas at 0 and at 1. With a height of 1000 and a fraction of 0.15, it runs from
        // -150 to 1150, and at progress 0.5 the edge sits at 500.
        val startY = -ovalDepth
        val endY = size.height + ovalDepth
        val currentY = startY + (endY - startY) * normalizedProgress

        // Progress 0.75 gives alphaProgress 0.5 and overlayAlpha 0.9. Progress 1 gives 0.8.
        val alphaProgress = ((normalizedProgress - ALPHA_TRANSITION_START) / (1f - ALPHA_TRANSITION_START)).coerceIn(0f, 1f)
        val overlayAlpha = 1f - (alphaProgress * (1f - FINAL_OVERLAY_ALPHA))

        val path = Path().apply {
            moveTo(0f, currentY)
            // Both control points sit one depth below the endpoints, so the curve's midpoint is
            // 0.75 × depth below currentY.
            cubicTo(
                size.width * LEFT_CONTROL_POINT,
                currentY + ovalDepth,
                size.width * RIGHT_CONTROL_POINT,
                currentY + ovalDepth,
                size.width,
                currentY
            )
            // These lines close the area under the curve down to the bottom edge, which is the
            // region that gets filled.
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }

        // The gradient runs from dark gray at the curve edge to black at the bottom, all at the
        // same alpha.
        drawPath(
            path = path,
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFF252525).copy(alpha = overlayAlpha),
                    Color.Black.copy(alpha = overlayAlpha),
                    Color.Black.copy(alpha = overlayAlpha)
                ),
                startY = currentY,
                endY = size.height
            )
        )
    }
}
