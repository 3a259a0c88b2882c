/*
 * Draws the screenshot at a given index of the string list as a lazy list item, using
 * MediathekArticleScreenshot.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ScreenshotItemContent(
    private val items: List<String>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        MediathekArticleScreenshot(items[index])
    }
}
