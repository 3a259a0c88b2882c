/*
 * Shows a settings page with only a back button and a title, and works with both remote-control
 * keys and touch. Focus is kept on the back button. It is requested once shortly after the screen
 * first appears, and again whenever focusReturnRequest changes to a positive value. A key pressed
 * while the button lacks focus is used only to move focus back to it. tvInputFocusVisible turns on
 * with key input and off when a drag starts, and is passed to tvFocusBorder on the button. The
 * drawer opens either when left is pressed on the button or after a long enough rightward swipe.
 */
package eu.zallerex.tvplayer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun UserSettingsScreen(
    focusReturnRequest: Int = 0,
    onOpenDrawer: () -> Unit = {},
    onBack: () -> Unit = {}
) {
    // Shared by both launch effects, the outer key handler and the button, all of which steer
    // focus to the back button.
    val backFocusRequester = remember { FocusRequester() }
    val density = LocalDensity.current
    // Converted to pixels once so drag amounts, which arrive in pixels, compare directly; at
    // density 2.0 this is 144 px.
    val edgeSwipeSlopPx = with(density) { 72.dp.toPx() }
    var tvInputFocusVisible by remember { mutableStateOf(false) }
    var isBackButtonFocused by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs only on first composition; the short delay gives the button time
    // to attach its requester before focus is requested.
    LaunchedEffect(Unit) {
        delay(120)
        backFocusRequester.requestFocusSafely()
    }

    // Restarts each time the value changes; zero or negative values, including the default, do
    // nothing, so a caller raises the number to pull focus back to the button.
    LaunchedEffect(focusReturnRequest) {
        if (focusReturnRequest <= 0) return@LaunchedEffect

        tvInputFocusVisible = true
        delay(100)
        backFocusRequester.requestFocusSafely()
    }

    BackHandler {
        onBack()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    // Only key-down events are handled here; key-up events pass on untouched.
                    return@onPreviewKeyEvent false
                }

                // Home is consumed before the focus checks, so it works whether or not the button
                // has focus.
                if (event.key == Key.Home) {
                    AppState.goHome()
                    return@onPreviewKeyEvent true
                }

                // With the button already focused, the event is left unconsumed so the button's
                // own left-key handler and click still receive it.
                if (isBackButtonFocused) {
                    tvInputFocusVisible = true
                    return@onPreviewKeyEvent false
                }

                // Otherwise the key is consumed and its only effect is to move focus to the
                // button.
                tvInputFocusVisible = true
                backFocusRequester.requestFocusSafely()
                true
            }
            .pointerInput(edgeSwipeSlopPx) {
                // Sums horizontal movement within one drag; it is reset on start, end and cancel
                // so distance never carries from one drag to the next.
                var totalDragX = 0f
                detectHorizontalDragGestures(
                    onDragStart = {
                        totalDragX = 0f
                        tvInputFocusVisible = false
                    },
                    onDragEnd = {
                        totalDragX = 0f
                    },
                    onDragCancel = {
                        totalDragX = 0f
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        totalDragX += dragAmount
                        if (totalDragX > edgeSwipeSlopPx) {
                            // Only rightward (positive) movement brings the sum toward the slop,
                            // e.g. 100 + 60 = 160 px passes a 144 px slop. Resetting to zero means
                            // one long drag can open the drawer again after another full slop.
                            change.consume()
                            totalDragX = 0f
                            onOpenDrawer()
                        }
                    }
                )
            }
            .padding(horizontal = 28.dp, vertical = 24.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // isBackButtonFocused is true when the button or any child holds focus, and the outer
            // key handler reads it to decide whether to pass keys through.
            Button(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.Start)
                    .widthIn(min = 170.dp)
                    .height(56.dp)
                    .focusRequester(backFocusRequester)
                    .onFocusChanged { focusState ->
                        isBackButtonFocused = focusState.isFocused || focusState.hasFocus
                    }
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                            // Left on the button opens the drawer and is consumed; every other key
                            // falls through unchanged.
                            onOpenDrawer()
                            true
                        } else {
                            false
                        }
                    }
                    .tvFocusBorder(
                        tvInputFocusVisible
                    )
            ) {
                Text(
                    text = "⬅",
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = stringResource(R.string.user_settings),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }
    }
}

/**
 * Requests focus but returns false instead of throwing if the request fails with any Throwable;
 * callers in this screen ignore the result.
 */
internal fun FocusRequester.requestFocusSafely(): Boolean {
    return try {
        requestFocus()
        true
    } catch (_: Throwable) {
        false
    }
}
