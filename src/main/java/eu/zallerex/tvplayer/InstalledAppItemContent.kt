/*
 * Renders one grid cell by taking the entry at index, working out its column position and focus
 * requesters, and handing these with focus, back and launch actions to InstalledAppCard. The entry
 * comes from items, but the left neighbour's requester is looked up in the shared apps state.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

private class InstalledAppItemContent(
    private val items: List<InstalledAppEntry>,
    private val gridColumnCount: Int,
    private val focusRequesters: Map<String, FocusRequester>,
    private val focusBorderVisible: MutableState<Boolean>,
    private val apps: MutableState<List<InstalledAppEntry>>,
    private val focusedAppIndex: MutableState<Int>,
    private val onOpenDrawer: () -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val app = items[index]
        // With 4 columns, indexes 0 and 4 are first-column cards, while 5 is not.
        val isFirstColumn = index % gridColumnCount == 0
        val showFocus = focusBorderVisible.value
        val ownFocusRequester = focusRequesters[app.packageName]
        // First-column cards get no left neighbour, and index 0 is excluded before reading index -
        // 1.
        val previousFocusRequester =
            if (isFirstColumn || index <= 0) null else focusRequesters[apps.value[index - 1].packageName]
        // Keyed on index, so the same action object survives recomposition until the index
        // changes.
        val onFocused = remember(index) {
            FocusAppIndexAction(index, focusedAppIndex)
        }
        InstalledAppCard(
            app,
            showFocus,
            ownFocusRequester,
            previousFocusRequester,
            onFocused,
            CardBackAction(
                index = index,
                isFirstColumn = isFirstColumn,
                onOpenDrawer = onOpenDrawer,
                scope = scope,
                focusedAppIndex = focusedAppIndex,
                focusRequesters = focusRequesters,
                apps = apps,
            ),
            LaunchAppAction(context, app),
        )
    }
}
