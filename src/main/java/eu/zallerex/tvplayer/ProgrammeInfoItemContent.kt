/*
 * Draws one artwork entry of a lazy list as a fixed 260 by 146 dp image, cropped to fill its box
 * and clipped to rounded corners, with the surface-variant colour drawn behind it.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

internal class ProgrammeInfoItemContent(
    private val items: List<ProgrammeMetadataArtwork>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list passes the index straight through, so it must be built from this same
        // items list; otherwise the lookup throws.
        val item = items[index]

        AsyncImage(
            model = item.url,
            contentDescription = null,
            modifier = Modifier
                .width(260.dp)
                .height(146.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
    }
}
