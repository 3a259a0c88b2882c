/*
 * Shared building blocks for the Mediathek article screens: a rounded poster image, a D-pad key
 * modifier, a focusable action chip, a related-article card and a YouTube trailer result card. The
 * chip and both cards chain their modifiers in the same order: focus requester, key handling,
 * focus border, clip, then background or click, with padding last. Because padding comes last, the
 * click area and focus border include the padding. The D-pad callbacks return Boolean, so a caller
 * decides per key whether to consume it or let Compose's focus search move on. The trailer card
 * does not use mediathekDpad; it handles its own keys and always consumes them.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/**
 * One shape is shared by the poster clip, the chip and card clips and the focus borders, so
 * highlight and content corners have the same 14dp radius.
 */
private val ArticleShape = RoundedCornerShape(14.dp)

@Composable
internal fun MediathekArticlePoster(imageUrl: String, modifier: Modifier = Modifier) {
    // Crop scales the image to fill the given bounds and cuts off the overflow. The surfaceVariant
    // background fills the clipped area wherever no image is drawn, for example while the URL is
    // still loading.
    AsyncImage(
        model = imageUrl,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier.clip(ArticleShape).background(MaterialTheme.colorScheme.surfaceVariant),
    )
}

@Composable
internal fun MediathekArticleScreenshot(url: String) {
    // A fixed height of 150dp with a 16:9 ratio gives a width of about 267dp, so every screenshot
    // in the row has the same size.
    MediathekArticlePoster(url, Modifier.height(150.dp).aspectRatio(16f / 9f))
}

// D-pad Left/Right/Up/Down go to the callbacks first; a callback that returns false leaves the key to
// the normal focus search.
internal fun Modifier.mediathekDpad(
    onLeft: () -> Boolean,
    onRight: () -> Boolean,
    onUp: () -> Boolean,
    onDown: () -> Boolean,
): Modifier = onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    // Key-up events were already returned unconsumed above, so each callback runs only for KeyDown
    // events, and its Boolean result becomes the consumption flag of the preview event.
    when (event.key) {
        Key.DirectionLeft -> onLeft()
        Key.DirectionRight -> onRight()
        Key.DirectionUp -> onUp()
        Key.DirectionDown -> onDown()
        else -> false
    }
}

@Composable
internal fun MediathekArticleActionChip(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    iconPainterRes: Int? = null,
    focusRequester: FocusRequester = FocusRequester(),
    showFocusHighlight: Boolean = true,
    restFocusHighlight: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    onNavigateLeft: () -> Boolean = { false },
    onNavigateRight: () -> Boolean = { false },
    onNavigateUp: () -> Boolean = { false },
    onNavigateDown: () -> Boolean = { false },
    onClick: () -> Unit,
) {
    // The scheme is read once here, and both the background and the text colour switch on the same
    // selected flag.
    val colors = MaterialTheme.colorScheme
    // The focus border is enabled when either highlight flag is set, so restFocusHighlight keeps
    // it on while showFocusHighlight is false. The clip comes after the border, so it shapes the
    // background and content but not the border. When enabled is false, clicks are ignored, but
    // the chip can still take focus and receive arrow keys.
    Row(
        modifier = modifier
            .focusRequester(focusRequester)
            .mediathekDpad(onNavigateLeft, onNavigateRight, onNavigateUp, onNavigateDown)
            .tvFocusBorder(enabled = showFocusHighlight || restFocusHighlight, shape = ArticleShape)
            .clip(ArticleShape)
            .background(if (selected) colors.primaryContainer else colors.surfaceVariant)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A vector icon wins over a painter resource when both are given. With neither, the row
        // shows only the label.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
        } else if (iconPainterRes != null) {
            Icon(painterResource(iconPainterRes), contentDescription = null, modifier = Modifier.size(22.dp))
        }
        // The label is limited to one line and sets no overflow, so a long label is cut off at the
        // chip edge.
        Text(label, color = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant, maxLines = 1)
    }
}

@Composable
internal fun MediathekRelatedCard(
    item: MediathekRelatedItem,
    titleLineCount: Int,
    onTitleLineCount: (Int) -> Unit,
    focusRequester: FocusRequester,
    showFocus: Boolean,
    onPrevious: () -> Boolean,
    onNext: () -> Boolean,
    onUp: () -> Boolean,
    onClick: () -> Unit,
) {
    // Down is passed as a callback that always returns false, so Down from a related card is
    // always left to the normal focus search.
    Column(
        modifier = Modifier
            .width(150.dp)
            .focusRequester(focusRequester)
            .mediathekDpad(onPrevious, onNext, onUp) { false }
            .tvFocusBorder(enabled = showFocus, shape = ArticleShape)
            .clip(ArticleShape)
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The poster fills the 150dp card width minus 6dp padding on each side, at a fixed 200dp
        // height.
        MediathekArticlePoster(item.poster, Modifier.fillMaxWidth().height(200.dp))
        // All related titles take the height of the longest one (at most 3 lines), so the row is even.
        Text(
            item.title,
            maxLines = 3,
            minLines = titleLineCount.coerceIn(1, 3),
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { onTitleLineCount(it.lineCount) },
            style = MaterialTheme.typography.bodyMedium,
        )
        // Category and year are joined with a bullet, and a year of 0 or less and blank parts are
        // dropped. For example, "Drama" and 2019 give "Drama • 2019"; a blank category with year 0
        // gives an empty line.
        Text(
            listOf(item.category, item.year.takeIf { it > 0 }?.toString().orEmpty()).filter { it.isNotBlank() }.joinToString(" • "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun MediathekYouTubeTrailerCard(
    result: YouTubeTrailerResult,
    modifier: Modifier,
    focusRequester: FocusRequester,
    isFocusVisible: Boolean,
    onCardFocused: () -> Unit,
    onCardFocusRequested: () -> Unit,
    onDpadLeftEscape: () -> Unit,
    onClearPressed: () -> Unit,
    onRemovePressed: () -> Unit,
    onPlay: () -> Unit,
) {
    // The card reports only gaining focus, not losing it. A click first reports a focus request
    // and then starts playback, so the caller can record the selected card before the player
    // opens.
    Column(
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) onCardFocused() }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    // Left is always consumed and handed to onDpadLeftEscape, so focus search
                    // never moves left out of a trailer card on its own. Clear, Delete and
                    // Backspace are also always consumed.
                    Key.DirectionLeft -> { onDpadLeftEscape(); true }
                    Key.Clear -> { onClearPressed(); true }
                    Key.Delete, Key.Backspace -> { onRemovePressed(); true }
                    else -> false
                }
            }
            .tvFocusBorder(enabled = isFocusVisible, shape = ArticleShape)
            .clip(ArticleShape)
            .clickable { onCardFocusRequested(); onPlay() }
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The thumbnail takes the full card width at 16:9.
        MediathekArticlePoster(result.thumbnailUrl, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Text(result.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        Text(result.channelTitle, maxLines = 1, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
