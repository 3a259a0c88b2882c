/*
 * Compose modifiers for TV focus: one draws a gradient border while the element or any descendant
 * holds focus, using remembered state that its onFocusChanged callback updates, and the others
 * make an element unfocusable, as an extension or a plain function.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Draws a gradient border while this element or one of its children has focus.
@Composable
fun Modifier.tvFocusBorder(
    enabled: Boolean = true,
    shape: Shape = TvFocusDefaults.focusShape,
    borderWidth: Dp = TvFocusDefaults.focusBorderWidth
): Modifier {
    // onFocusChanged writes this, and the write recomposes so the border switches on or off.
    var isFocused by remember { mutableStateOf(false) }
    // The first and last stops share a color, so both ends of the gradient match.
    val brush = Brush.horizontalGradient(
        colors = listOf(
            Color(0xFFE100FF),
            Color(0xFFFF7A00),
            Color(0xFFFFD400),
            Color(0xFFE100FF),
        )
    )
    // hasFocus lights the border for a focused child too; when unlit, the border stays with zero
    // width and a transparent brush.
    return this
        .onFocusChanged { state ->
            isFocused = state.isFocused || state.hasFocus
        }
        .border(
            width = if (enabled && isFocused) borderWidth else 0.dp,
            brush = if (enabled && isFocused) brush else Brush.horizontalGradient(
                listOf(
                    Color.Transparent,
                    Color.Transparent,
                )
            ),
            shape = shape,
        )
}

fun Modifier.tvFocusDisabled(): Modifier =
    this.focusProperties { canFocus = false }

/**
 * Both functions compile to static methods taking a Modifier, so this one needs a distinct JVM
 * name to avoid a signature clash.
 */
@JvmName("tvFocusDisabledOf")
fun tvFocusDisabled(modifier: Modifier): Modifier = modifier.tvFocusDisabled()
