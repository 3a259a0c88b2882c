/*
 * Animates the given progress value linearly to 0.8 over 4000 ms, suspending until it arrives or
 * is cancelled.
 */
package eu.zallerex.tvplayer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun transitionLoadingProgressJob(transitionLoadingProgress: Animatable<Float, AnimationVector1D>) {
    // The duration is fixed, so starting at 0 it moves 0.2 per second, and starting at 0.4 it
    // moves 0.1.
    transitionLoadingProgress.animateTo(
        targetValue = 0.80f,
        animationSpec = tween(durationMillis = 4000, easing = LinearEasing)
    )
}
