/*
 * Builds parts of the home screen: the curved theme overlay, the main menu cards and two lists,
 * the recently watched channels and the Mediathek preview. Arrow-key focus movement is done by the
 * caller. Each card and row intercepts the arrow keys before the Surface sees them and calls move
 * callbacks, which focus a neighbour through its FocusRequester. List rows register their
 * requesters in a map owned by the caller, keyed by channel id or item id, so a neighbour row is
 * found by its key. An entry lives only as long as its row is composed.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

// Logo band of the home screen; viewports lower than the threshold use the compact measures.
internal val HOME_COMPACT_LOGO_MAX_VIEWPORT_HEIGHT = 480.dp
/**
 * The normal band is 40 + 100 + 16 = 156 dp; the compact one below is 20 + 64 + 8 = 92 dp.
 */
internal val HOME_LOGO_TOP_SPACING = 40.dp
internal val HOME_LOGO_HEIGHT = 100.dp
internal val HOME_LOGO_BOTTOM_SPACING = 16.dp
internal val HOME_COMPACT_LOGO_TOP_SPACING = 20.dp
internal val HOME_COMPACT_LOGO_HEIGHT = 64.dp
internal val HOME_COMPACT_LOGO_BOTTOM_SPACING = 8.dp

/**
 * Shared by the Surfaces and their focus border, so the border follows the rounded corners.
 */
private val HOME_CARD_SHAPE = RoundedCornerShape(18.dp)

/**
 * Consumes the arrow keys on key-down and hands each to its callback: the home screen moves focus
 * between its sections itself.
 */
private fun Modifier.homeArrowKeys(
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit
): Modifier = onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    // Each arrow key is consumed even when the callback moves nothing, so the default focus search
    // never runs for these keys.
    when (event.key) {
        Key.DirectionLeft -> onLeft()
        Key.DirectionRight -> onRight()
        Key.DirectionUp -> onUp()
        Key.DirectionDown -> onDown()
        else -> return@onPreviewKeyEvent false
    }
    true
}

/** Left opens the drawer, Up goes to the button above; used by the setup buttons on Home. */
internal fun Modifier.settingsHomeNavigation(onMoveLeft: () -> Unit, onMoveUp: () -> Unit): Modifier =
    onPreviewKeyEvent { event ->
        when {
            // Key-up is not consumed, so it never repeats a move.
            event.type != KeyEventType.KeyDown -> false
            // Right and Down are not consumed here and go on to the default handling.
            event.key == Key.DirectionLeft -> true.also { onMoveLeft() }
            event.key == Key.DirectionUp -> true.also { onMoveUp() }
            else -> false
        }
    }

/** The curved overlay below the logo in the theme's background colour, drawn over the home background picture. */
@Composable
internal fun HomeThemeOverlay(logoCenterY: Dp, modifier: Modifier = Modifier) {
    val background = MaterialTheme.colorScheme.background
    // The dark theme fades to black below the cards, the light one stays light.
    val bottom = if (background.luminance() < 0.5f) Color.Black else background
    Canvas(modifier = modifier) {
        // Example: logo centre 200 px on a 1000 px canvas gives curveY 350 and depth 150. Both
        // control points lie at 500, so the middle of the curve sits at 350 + 0.75 × 150 = 462.5
        // px.
        val curveY = logoCenterY.toPx() + size.height * 0.15f
        val ovalDepth = size.height * 0.15f
        // Closes the shape below the curve. Above it nothing is drawn, so the background picture
        // stays visible there.
        val path = Path().apply {
            moveTo(0f, curveY)
            cubicTo(size.width * 0.22f, curveY + ovalDepth, size.width * 0.78f, curveY + ovalDepth, size.width, curveY)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        // The gradient runs from the curve down to the bottom edge, from 85% background to 92% of
        // the bottom colour.
        drawPath(
            path = path,
            brush = Brush.verticalGradient(
                colors = listOf(background.copy(alpha = 0.85f), bottom.copy(alpha = 0.92f)),
                startY = curveY,
                endY = size.height
            )
        )
    }
}

/**
 * A main menu card of Home (IPTV, Mediathek). The four move callbacks are Left, Right, Up and
 * Down.
 */
@Composable
internal fun HomeMainMenuCard(
    modifier: Modifier,
    icon: ImageVector,
    label: String,
    focusRequester: FocusRequester,
    remoteFocusVisible: Boolean,
    onFocused: () -> Unit,
    onFocusLeft: () -> Unit,
    onFocusRight: () -> Unit,
    onFocusUp: () -> Unit,
    onFocusDown: () -> Unit,
    onClick: () -> Unit
) {
    // The requester, focus listener, arrow keys and border are chained before the Surface's own
    // clickable focus target, so they act on the card itself.
    Surface(
        onClick = onClick,
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .homeArrowKeys(onFocusLeft, onFocusRight, onFocusUp, onFocusDown)
            .tvFocusBorder(enabled = remoteFocusVisible, shape = HOME_CARD_SHAPE),
        shape = HOME_CARD_SHAPE,
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary
    ) {
        // The icon and label are centred as one group with 14 dp between them.
        Row(
            modifier = Modifier.padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(32.dp))
            Spacer(modifier = Modifier.width(14.dp))
            Text(text = label, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/** One focusable row of the Home lists, registered under [key] in [focusRequesters]. */
@Composable
private fun <K> HomeListRow(
    key: K,
    focusRequesters: MutableMap<K, FocusRequester>,
    remoteFocusVisible: Boolean,
    onFocused: () -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // A new requester is made only when the key changes.
    val requester = remember(key) { FocusRequester() }
    // On dispose the entry is removed only while it still holds this row's requester. If another
    // row has since registered under the same key, its entry stays.
    DisposableEffect(key) {
        focusRequesters[key] = requester
        onDispose { if (focusRequesters[key] === requester) focusRequesters.remove(key) }
    }
    // Full width and 75% opaque, so the home background shows through each row.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(requester)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .homeArrowKeys(onLeft, onRight, onUp, onDown)
            .tvFocusBorder(enabled = remoteFocusVisible, shape = HOME_CARD_SHAPE),
        shape = HOME_CARD_SHAPE,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.75f)
    ) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) { content() }
    }
}

/** Title, spinner or empty text of a Home list, then its rows. */
@Composable
private fun HomeListColumn(
    modifier: Modifier,
    title: String,
    loading: Boolean,
    empty: Boolean,
    emptyText: String,
    rows: @Composable () -> Unit
) {
    // The title and each row are spaced 8 dp apart.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        when {
            // The spinner shows only while nothing has loaded yet; rows that already exist stay
            // visible while loading.
            loading && empty -> CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            empty -> Text(text = emptyText, color = MaterialTheme.colorScheme.onBackground)
            else -> rows()
        }
    }
}

/**
 * "Recently watched": the recent channels with their current and next programme. Left opens the
 * drawer, Right goes to the Mediathek row of the same index, Up from the first row to the IPTV card.
 * [onRecentChannelClick] reports the focused channel, [onItemClick] opens one.
 */
@Composable
internal fun HomeRecentIptvBox(
    modifier: Modifier,
    recentIptvItems: List<HomeRecentIptvItem>,
    recentIptvLoading: Boolean,
    remoteFocusVisible: Boolean,
    recentFocusRequesters: MutableMap<String, FocusRequester>,
    onOpenDrawer: () -> Unit,
    onFocusMediathekFirst: (Int) -> Unit,
    onFocusIptvFirst: () -> Unit,
    onRecentMovieFirstClick: () -> Unit,
    onRecentChannelClick: (String) -> Unit,
    onItemClick: (HomeRecentIptvItem) -> Unit
) {
    // The rows are keyed by channel id in recentFocusRequesters, so Up and Down find a neighbour
    // through its id. A neighbour without a registered requester is not focused.
    HomeListColumn(
        modifier = modifier,
        title = stringResource(R.string.home_iptv_recently_watched),
        loading = recentIptvLoading,
        empty = recentIptvItems.isEmpty(),
        emptyText = stringResource(R.string.home_iptv_no_recent_channels)
    ) {
        // Example with 3 rows: Up on index 0 goes to the IPTV card, and Down on index 2 finds no
        // row 3 and calls onRecentMovieFirstClick. Focusing a row reports its channel id through
        // onRecentChannelClick.
        recentIptvItems.forEachIndexed { index, item ->
            HomeListRow(
                key = item.channel.channelId,
                focusRequesters = recentFocusRequesters,
                remoteFocusVisible = remoteFocusVisible,
                onFocused = { onRecentChannelClick(item.channel.channelId) },
                onLeft = onOpenDrawer,
                onRight = { onFocusMediathekFirst(index) },
                onUp = { if (index == 0) onFocusIptvFirst() else recentFocusRequesters[recentIptvItems[index - 1].channel.channelId]?.requestFocusSafely() },
                onDown = { recentIptvItems.getOrNull(index + 1)?.let { recentFocusRequesters[it.channel.channelId]?.requestFocusSafely() } ?: onRecentMovieFirstClick() },
                onClick = { onItemClick(item) }
            ) {
                // The logo is fitted inside 72 × 44 dp, keeping its aspect ratio.
                AsyncImage(
                    model = item.logoUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(width = 72.dp, height = 44.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The current and next lines appear only when that programme is known.
                Column {
                    Text(text = item.channel.channelName, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    item.currentProgramme?.let {
                        Text(stringResource(R.string.home_recent_programme_current, it.title), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    item.nextProgramme?.let {
                        Text(stringResource(R.string.home_recent_programme_next, it.title), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * The Mediathek preview (top views). Left goes to the recent channel of the same index
 * ([onItemFocused]), Up from the first item to the Mediathek card ([onMoveRight]), Right stays
 * ([onMoveLeft]); [onDpadFocused] reports the focused item id.
 */
@Composable
internal fun HomeMediathekPreviewBox(
    modifier: Modifier,
    items: List<MediathekItem>,
    loading: Boolean,
    remoteFocusVisible: Boolean,
    sectionTitles: Map<Int, String>,
    itemFocusRequesters: MutableMap<Int, FocusRequester>,
    onItemClick: (MediathekItem) -> Unit,
    onItemFocused: (Int) -> Unit,
    onMoveRight: () -> Unit,
    onMoveLeft: () -> Unit,
    onDpadFocused: (Int) -> Unit
) {
    // The rows are keyed by item id in itemFocusRequesters. Left passes the row index, so the
    // caller can focus the recent channel at the same position.
    HomeListColumn(
        modifier = modifier,
        title = stringResource(R.string.home_mediathek_preview_title),
        loading = loading,
        empty = items.isEmpty(),
        emptyText = stringResource(R.string.home_mediathek_no_items)
    ) {
        // Read once for all rows; it stands in for a section missing from sectionTitles.
        val unknownSection = stringResource(R.string.home_mediathek_section_unknown)
        // Down on the last item focuses nothing but is still consumed, so focus stays on that
        // item.
        items.forEachIndexed { index, item ->
            HomeListRow(
                key = item.id,
                focusRequesters = itemFocusRequesters,
                remoteFocusVisible = remoteFocusVisible,
                onFocused = { onDpadFocused(item.id) },
                onLeft = { onItemFocused(index) },
                onRight = onMoveLeft,
                onUp = { if (index == 0) onMoveRight() else itemFocusRequesters[items[index - 1].id]?.requestFocusSafely() },
                onDown = { items.getOrNull(index + 1)?.let { itemFocusRequesters[it.id]?.requestFocusSafely() } },
                onClick = { onItemClick(item) }
            ) {
                // The poster is cropped to fill 44 × 60 dp.
                AsyncImage(
                    model = item.poster,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(width = 44.dp, height = 60.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(text = item.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Blank parts are dropped before joining, so a blank year shows only the
                    // section title, with no separator.
                    Text(
                        text = listOf(sectionTitles[item.section] ?: unknownSection, item.yearText).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
