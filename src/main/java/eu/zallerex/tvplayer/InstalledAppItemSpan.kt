/*
 * Adapts a per-entry span function to the grid's index-based span callback by looking up the entry
 * at each index; an out-of-range index throws.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class InstalledAppItemSpan(
    private val span: (LazyGridItemSpanScope, Int, InstalledAppEntry) -> GridItemSpan,
    private val items: List<InstalledAppEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
