/*
 * Waits for a single pointer gesture and adds up how far the first pointer moved until it lifts.
 * If the movement counts as a vertical swipe, it is turned into a focus change. focusProgramme
 * does the actual move using the list state, the focus requesters and the shared focused index.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

// A mostly vertical swipe moves the focus to the next (upwards) or previous (downwards) programme.
internal suspend fun AwaitPointerEventScope.awaitProgrammeSwipe(
    swipeThreshold: Float,
    programmes: List<EpgProgramme>,
    focusedProgrammeIndex: MutableIntState,
    onInteraction: () -> Unit,
    scope: CoroutineScope,
    programmeListState: LazyListState,
    programmeFocusRequesters: Map<String, FocusRequester>,
) {
    // requireUnconsumed = false lets a press that a child has already consumed still start the
    // gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    var totalVertical = 0f
    var totalHorizontal = 0f

    while (true) {
        val event = awaitPointerEvent()
        // Only the first pointer's changes are counted; if its change is missing from an event,
        // tracking stops with the totals so far.
        val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
        val change = tracked.positionChange()
        totalVertical += change.y
        totalHorizontal += change.x
        // The movement in the release event is added before the loop ends.
        if (tracked.changedToUpIgnoreConsumed() || !tracked.pressed) break
    }

    val vertical = abs(totalVertical)
    val horizontal = abs(totalHorizontal)
    // For example, totals of 100 vertical and 80 horizontal are ignored, because 100 is not
    // greater than 80 * 1.25 = 100.
    if (vertical < swipeThreshold || vertical <= horizontal * 1.25f || programmes.isEmpty()) {
        return
    }

    // A stored index outside the list falls back to 0.
    val currentIndex = focusedProgrammeIndex.intValue.takeIf { it in programmes.indices } ?: 0
    // Negative y means the finger moved up; clamping leaves the focus in place at either end.
    val targetIndex = if (totalVertical < 0f) {
        (currentIndex + 1).coerceAtMost(programmes.lastIndex)
    } else {
        (currentIndex - 1).coerceAtLeast(0)
    }

    focusProgramme(
        programmes = programmes,
        onInteraction = onInteraction,
        coroutineScope = scope,
        focusedProgrammeIndex = focusedProgrammeIndex,
        programmeListState = programmeListState,
        programmeFocusRequesters = programmeFocusRequesters,
        index = targetIndex,
    )
}
