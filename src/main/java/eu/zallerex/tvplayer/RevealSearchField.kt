package eu.zallerex.tvplayer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Scrolls the outer column back to the top and brings the search field into view through its
 * [BringIntoViewRequester]. Repeats once more after a short delay while the field is still being
 * edited.
 */
private suspend fun revealSearchField(
    scrollState: ScrollState,
    searchBringIntoViewRequester: BringIntoViewRequester,
    searchEditing: MutableState<Boolean>,
) {
    if (scrollState.value != 0) {
        scrollState.scrollTo(0)
    }
    delay(32)
    // Re-checked after the 32 ms pause in case the column moved off the top meanwhile.
    if (scrollState.value != 0) {
        scrollState.scrollTo(0)
    }
    runCatching { searchBringIntoViewRequester.bringIntoView() }
    delay(80)
    // The second pass runs only while the field is still being edited.
    if (!searchEditing.value) {
        return
    }
    if (scrollState.value != 0) {
        scrollState.scrollTo(0)
    }
    runCatching { searchBringIntoViewRequester.bringIntoView() }
}
