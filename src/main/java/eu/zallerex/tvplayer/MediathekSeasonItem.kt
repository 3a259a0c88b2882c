/*
 * Draws one season group of a grouped playlist inside a lazy list for the TV player. Each group
 * has a focusable header row and, when that season is the expanded one, a row for each of its
 * episodes. The class captures the grouped data and callbacks, and `invoke` is called once per
 * lazy-list position, reading `items[index]`. Focus requesters are stored in caller-owned maps,
 * keyed by season number and by playlist index, so the caller can later move focus to a given
 * header or episode. Pressing Left on any row asks the caller to close the panel.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds the state and callbacks shared by every season row. Each entry of `items` pairs a season
 * number with its entries, and each `IndexedValue` index is that entry's position in the whole
 * playlist. `expandedSeason` set to null means no season is open, and `currentIndex` is compared
 * with those playlist positions.
 */
internal class MediathekSeasonItem(
    private val items: List<Map.Entry<Int, List<IndexedValue<MediathekPlaybackEntry>>>>,
    private val expandedSeason: Int?,
    private val seasonFocusRequesters: MutableMap<Int, FocusRequester>,
    private val onSeasonFocused: (Int) -> Unit,
    private val onCloseRequest: () -> Unit,
    private val tvFocusVisible: Boolean,
    private val episodeFocusRequesters: MutableMap<Int, FocusRequester>,
    private val currentIndex: Int,
    private val onEpisodeClick: (Int) -> Unit,
) {

    /**
     * Renders the season stored at position `index` of `items`, so `index` must be within `items`'
     * bounds.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (season, entries) = items[index]
        // Entries without an episode number sort last via `Int.MAX_VALUE`, and `sortedBy` is
        // stable. For example, numbers 3, null, 1 become 1, 3, null, and several nulls keep their
        // incoming order.
        val seasonEntries = entries.sortedBy { it.value.episodeNumber ?: Int.MAX_VALUE }
        // Since `expandedSeason` is a single value, at most one season shows its episodes at a
        // time.
        val isExpanded = expandedSeason == season
        // `getOrPut` returns the same requester on every recomposition because the map outlives
        // this call; a season gets a new requester only the first time it is drawn.
        val seasonRequester = seasonFocusRequesters.getOrPut(season) { FocusRequester() }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f))
                    .focusRequester(seasonRequester)
                    .onFocusChanged(
                        remember(onSeasonFocused, season) {
                            { focusState: FocusState ->
                                if (focusState.hasFocus) {
                                    // Merely moving D-pad focus onto a header reports its season,
                                    // so the caller is told on focus alone, without a click.
                                    onSeasonFocused(season)
                                }
                            }
                        },
                    )
                    .onPreviewKeyEvent(
                        remember(onCloseRequest, onSeasonFocused, season) {
                            { keyEvent: KeyEvent ->
                                if (keyEvent.type == KeyEventType.KeyDown &&
                                    keyEvent.key == Key.DirectionLeft
                                ) {
                                    // Left is consumed in the preview pass, so it closes the panel
                                    // instead of letting default focus search move focus
                                    // leftwards.
                                    onCloseRequest()
                                    true
                                } else if (keyEvent.type == KeyEventType.KeyDown &&
                                    keyEvent.key == Key.DirectionRight
                                ) {
                                    // Right re-reports the season and returns true, which keeps
                                    // focus on the header rather than letting it travel right.
                                    onSeasonFocused(season)
                                    true
                                } else {
                                    // Every other key, such as Up, Down or the center button, is
                                    // left to default focus traversal and to `clickable`.
                                    false
                                }
                            }
                        },
                    )
                    .tvFocusBorder(
                        enabled = tvFocusVisible,
                        shape = RoundedCornerShape(14.dp),
                        borderWidth = TvFocusDefaults.focusBorderWidth,
                    )
                    .focusable()
                    .clickable(
                        onClick = remember(onSeasonFocused, season) {
                            { onSeasonFocused(season) }
                        },
                    )
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The arrow points down for the expanded season and right for collapsed ones; it
                // is excluded from TV focus handling, as is the title.
                Icon(
                    imageVector = if (isExpanded) {
                        Icons.Default.KeyboardArrowDown
                    } else {
                        Icons.Default.KeyboardArrowRight
                    },
                    contentDescription = null,
                    modifier = Modifier.size(24.dp).tvFocusDisabled(),
                    tint = Color.White,
                )
                // The season number is formatted into the localized season title resource.
                Text(
                    text = stringResource(R.string.mediathek_article_season_format, season),
                    modifier = Modifier.weight(1f).tvFocusDisabled(),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Episode rows are composed only for the expanded season; collapsed seasons add just
            // their header.
            if (isExpanded) {
                // episodeIndex is the position in the whole playlist, not within the season
                for ((episodeIndex, entry) in seasonEntries) {
                    // Keyed by playlist position rather than by position within the season, so
                    // requesters from different seasons never collide in the shared map.
                    val episodeRequester = episodeFocusRequesters.getOrPut(episodeIndex) { FocusRequester() }
                    // For example, with `currentIndex` 7, the row whose `IndexedValue` index is 7
                    // is highlighted, wherever it falls after sorting.
                    val isCurrentEpisode = episodeIndex == currentIndex
                    val episodeBackground = if (isCurrentEpisode) {
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.84f)
                    } else {
                        MaterialTheme.colorScheme.surface.copy(alpha = 0.68f)
                    }
                    // Episode rows intercept only Left, to close the panel; Right and the vertical
                    // keys use default focus movement. A click passes the playlist position, not
                    // the episode number, to `onEpisodeClick`.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 18.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(episodeBackground)
                            .focusRequester(episodeRequester)
                            .onPreviewKeyEvent(
                                remember(onCloseRequest) {
                                    { keyEvent: KeyEvent ->
                                        if (keyEvent.type == KeyEventType.KeyDown &&
                                            keyEvent.key == Key.DirectionLeft
                                        ) {
                                            onCloseRequest()
                                            true
                                        } else {
                                            false
                                        }
                                    }
                                },
                            )
                            .tvFocusBorder(
                                enabled = tvFocusVisible,
                                shape = RoundedCornerShape(12.dp),
                                borderWidth = TvFocusDefaults.focusBorderWidth,
                            )
                            .focusable()
                            .clickable(
                                onClick = remember(onEpisodeClick, episodeIndex) {
                                    { onEpisodeClick(episodeIndex) }
                                },
                            )
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The play icon appears only on the row of the current episode, ahead of
                        // its label.
                        if (isCurrentEpisode) {
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp).tvFocusDisabled(),
                                tint = MaterialTheme.colorScheme.onPrimaryContainer,
                            )
                        }
                        // An entry without an episode number is labelled with 0, although it is
                        // still sorted after the numbered ones.
                        Text(
                            text = stringResource(
                                R.string.mediathek_article_episode_format,
                                entry.episodeNumber ?: 0,
                            ),
                            modifier = Modifier.weight(1f).tvFocusDisabled(),
                            color = if (isCurrentEpisode) {
                                // The current episode uses the on-primary-container color to match
                                // its highlighted background; other rows stay white.
                                MaterialTheme.colorScheme.onPrimaryContainer
                            } else {
                                Color.White
                            },
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = if (isCurrentEpisode) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }

}
