package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

// Handles "back" on a focused card: opens the drawer from the first column,
// otherwise moves focus to the previous card.
internal class CardBackAction(
    private val index: Int,
    private val isFirstColumn: Boolean,
    private val onOpenDrawer: () -> Unit,
    private val scope: LazyGridItemScope,
    private val focusedAppIndex: MutableState<Int>,
    private val focusRequesters: Map<String, FocusRequester>,
    private val apps: MutableState<List<InstalledAppEntry>>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Only the card at the focused index handles back; false lets the event go to other
        // handlers.
        if (focusedAppIndex.value != index) return false
        if (isFirstColumn) {
            onOpenDrawer()
        } else {
            // runCatching absorbs an out-of-range index if apps has shrunk, and any failure from
            // requestFocus.
            runCatching {
                focusRequesters[apps.value[index - 1].packageName]?.requestFocus()
            }
        }
        // Back is consumed even when no requester exists for the previous package.
        return true
    }
}
