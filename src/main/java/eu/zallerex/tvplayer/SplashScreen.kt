/*
 * Draws the startup splash screen and turns the incoming check progress into a smoothly animated
 * bar and percentage. While checks run, the shown progress only moves forward and stops at 0.9.
 * Once the step is FINISHED, it runs the rest of the way to 1 and then calls onFinished a single
 * time. The block with the loading texts reports its rounded position and size after layout, and
 * each change bumps a version counter. That counter restarts an effect which hides the texts and
 * shows them again once the layout has settled. startupCheckStepText supplies the status line for
 * each step.
 */
package eu.zallerex.tvplayer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import androidx.compose.runtime.withFrameNanos
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Fraction of the canvas height at which the curved top edge of the dark overlay meets the left
 * and right sides.
 */
private const val OVERLAY_START_POSITION = 0.50f
/**
 * Fraction of the height by which the curve's control points sit below the start line; the curve
 * itself dips only three quarters of this at its middle.
 */
private const val OVERLAY_OVAL_DEPTH = 0.15f
/**
 * Duration in milliseconds of each forward step while checks are still running.
 */
private const val CHECK_PROGRESS_ANIMATION_DURATION = 250
/**
 * Highest progress shown before FINISHED, which keeps the last tenth of the bar for the finishing
 * animation.
 */
private const val REGULAR_CHECK_PROGRESS_LIMIT = 0.9f
/**
 * Time in milliseconds for the whole final segment from 0.9 to 1; shorter remainders get a
 * proportional share of it.
 */
private const val FINISH_PROGRESS_DURATION = 1000

@Composable
fun SplashScreen(
    progress: Float,
    currentStep: StartupCheckStep,
    onFinished: () -> Unit
) {
    // Displayed progress, starting at 0; both the bar and the percentage text read it, so every
    // animation frame recomposes them.
    val animatedProgress = remember { Animatable(0f) }
    // Lets the long-running effect call the latest callback without restarting when the caller
    // passes a new lambda.
    val currentOnFinished by rememberUpdatedState(onFinished)
    // Guards the finish callback, because the effect below runs again if progress changes while
    // the step stays FINISHED.
    val finishedCalled = remember { mutableStateOf(false) }

    val loadingTextsPositionedState = remember { mutableStateOf(false) }
    // Layout version; 0 means no layout has been reported yet, and each reported change increments
    // it.
    val loadingTextsLayoutVersionState = remember { mutableIntStateOf(0) }
    // Last rounded position and size seen; they start as null, so the first layout callback always
    // counts as a change.
    val loadingTextsLayoutPositionState = remember { mutableStateOf<IntOffset?>(null) }
    val loadingTextsLayoutSizeState = remember { mutableStateOf<IntSize?>(null) }

    LaunchedEffect(loadingTextsLayoutVersionState.intValue) {
        // Before the first layout report there is nothing to reveal, so the texts stay hidden at
        // alpha 0.
        if (loadingTextsLayoutVersionState.intValue <= 0) return@LaunchedEffect

        // Hide the texts until the new layout has settled for two frames and a short delay
        loadingTextsPositionedState.value = false
        withFrameNanos { }
        withFrameNanos { }
        delay(64L)
        loadingTextsPositionedState.value = true
    }

    // A new progress or step cancels the running animation, leaving the value wherever it stopped,
    // and starts again from there.
    LaunchedEffect(progress, currentStep) {
        if (currentStep != StartupCheckStep.FINISHED) {
            // For example, progress 0.95 gives target 0.9, and a report of 0.4 after 0.6 is shown
            // leaves the bar where it is, so it never moves backwards.
            val target = progress.coerceIn(0f, REGULAR_CHECK_PROGRESS_LIMIT)
            if (target > animatedProgress.value) {
                animatedProgress.animateTo(
                    target,
                    tween(
                        durationMillis = CHECK_PROGRESS_ANIMATION_DURATION,
                        easing = LinearEasing
                    )
                )
            }
            return@LaunchedEffect
        }

        // If checks finish early, jump to 0.9 so the finishing segment never starts below it.
        if (animatedProgress.value < REGULAR_CHECK_PROGRESS_LIMIT) {
            animatedProgress.snapTo(REGULAR_CHECK_PROGRESS_LIMIT)
        }

        // Scale the finish duration by the share of the final segment still left
        val remaining = (1f - animatedProgress.value).coerceIn(0f, 1f - REGULAR_CHECK_PROGRESS_LIMIT)
        // Example: at 0.95 the remainder is 0.05, which gives 0.05 / 0.1 * 1000 = 500 ms; at 0.9
        // it is the full 1000 ms; at 1 nothing is left and the value is snapped.
        val durationMillis = if (remaining <= 0f) {
            0
        } else {
            (remaining / (1f - REGULAR_CHECK_PROGRESS_LIMIT) * FINISH_PROGRESS_DURATION)
                .roundToInt()
                .coerceIn(1, FINISH_PROGRESS_DURATION)
        }

        if (durationMillis > 0) {
            animatedProgress.animateTo(
                1f,
                tween(
                    durationMillis = durationMillis,
                    easing = LinearEasing
                )
            )
        } else {
            animatedProgress.snapTo(1f)
        }

        if (!finishedCalled.value) {
            finishedCalled.value = true
            currentOnFinished()
        }
    }

    // Children draw in order: the cropped background image, then the dark overlay, then the
    // bottom-aligned content on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Image(
            painter = painterResource(R.drawable.splash_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            val overlayStartY = size.height * OVERLAY_START_POSITION
            val ovalDepth = size.height * OVERLAY_OVAL_DEPTH

            // The outline is a downward-sagging cubic curve across the top, then the right edge,
            // the bottom edge and back up the left side.
            val overlayPath = Path().apply {
                moveTo(0f, overlayStartY)
                // With control points at 22% and 78% of the width, height 1000 gives start 500 and
                // depth 150, so the curve's middle sits at 500 + 0.75 * 150 = 612.5.
                cubicTo(
                    size.width * 0.22f,
                    overlayStartY + ovalDepth,
                    size.width * 0.78f,
                    overlayStartY + ovalDepth,
                    size.width,
                    overlayStartY
                )
                lineTo(size.width, size.height)
                lineTo(0f, size.height)
                close()
            }

            // The gradient runs from the curve's start line to the bottom, fading from opaque
            // black through slightly translucent black back to black.
            drawPath(
                path = overlayPath,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF000000),
                        Color(0xE6000000),
                        Color.Black
                    ),
                    startY = overlayStartY,
                    endY = size.height
                )
            )
        }

        // Bottom arrangement plus 70 dp of bottom padding pins the logo and the loading block near
        // the lower edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 70.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.logo_zallerex),
                contentDescription = null,
                modifier = Modifier.width(280.dp),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(32.dp))

            // The loading block has a fixed width of 320 dp, so only its height, and any change in
            // its position, can alter what is measured here.
            Column(
                modifier = Modifier
                    .width(320.dp)
                    .onGloballyPositioned { coordinates ->
                        val position = coordinates.positionInRoot()
                        // Rounding to whole pixels means sub-pixel moves that round to the same
                        // pixel are not treated as layout changes.
                        val roundedPosition = IntOffset(
                            x = position.x.roundToInt(),
                            y = position.y.roundToInt()
                        )
                        val size = coordinates.size

                        // On a real change, hide the texts at once and bump the version, which
                        // cancels any pending reveal in the effect above and starts a fresh wait.
                        if (
                            roundedPosition != loadingTextsLayoutPositionState.value ||
                            size != loadingTextsLayoutSizeState.value
                        ) {
                            loadingTextsPositionedState.value = false
                            loadingTextsLayoutPositionState.value = roundedPosition
                            loadingTextsLayoutSizeState.value = size
                            loadingTextsLayoutVersionState.intValue++
                        }
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                GradientProgressBar(
                    progress = animatedProgress.value,
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = startupCheckStepText(currentStep),
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(if (loadingTextsPositionedState.value) 1f else 0f),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(6.dp))

                Text(
                    text = stringResource(
                        R.string.loading_percent_only,
                        (animatedProgress.value * 100f).roundToInt().coerceIn(0, 100)
                    ),
                    modifier = Modifier
                        .alpha(if (loadingTextsPositionedState.value) 1f else 0f),
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Because the when is used as a value without an else branch, it must cover every StartupCheckStep
 * value, so a new step needs its own string here.
 */
@Composable
private fun startupCheckStepText(step: StartupCheckStep): String {
    return when (step) {
        StartupCheckStep.IDLE -> stringResource(R.string.startup_step_preparing)
        StartupCheckStep.CHECK_NETWORK_AND_SERVER -> stringResource(R.string.startup_step_check_network_and_server)
        StartupCheckStep.READ_LOCAL_DATA -> stringResource(R.string.startup_step_read_local_data)
        StartupCheckStep.CHECK_USER_DEVICE -> stringResource(R.string.startup_step_check_user_device)
        StartupCheckStep.CHECK_IPTV_PLAYLIST -> stringResource(R.string.startup_step_check_iptv_playlist)
        StartupCheckStep.CHECK_MEDIATHEK -> stringResource(R.string.startup_step_check_mediathek)
        StartupCheckStep.READ_UPDATED_DATA -> stringResource(R.string.startup_step_read_updated_data)
        StartupCheckStep.CLEAR_INVALID_USER_DATA -> stringResource(R.string.startup_step_clear_invalid_user_data)
        StartupCheckStep.FINALIZING -> stringResource(R.string.startup_step_finalizing)
        StartupCheckStep.FINISHED -> stringResource(R.string.startup_step_finished)
    }
}
