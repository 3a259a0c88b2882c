/*
 * Shared focus styling for TV controls: a 2.5 dp border width and a shape with 28 dp rounded
 * corners.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object TvFocusDefaults {
    val focusBorderWidth: Dp = 2.5.dp
    val focusShape: Shape = RoundedCornerShape(28.dp)
}
