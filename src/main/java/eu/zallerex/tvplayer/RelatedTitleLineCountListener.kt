/*
 * Raises a shared line count to the largest value reported, capped at 3. For example, 5 stores 3,
 * and a later report of 2 leaves it unchanged.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import kotlin.ranges.coerceAtMost

private class RelatedTitleLineCountListener(
    private val relatedTitleLineCount: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(lineCount: Int) {
        if (lineCount > relatedTitleLineCount.intValue) {
            relatedTitleLineCount.intValue = lineCount.coerceAtMost(3)
        }
    }
}
