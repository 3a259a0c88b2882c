/*
 * Draws the focusable rows of the IPTV screen: channels, channel groups, countries and the
 * favourites card. All of them build their body with the shared iptvRow modifier, so they get the
 * same shape, the same selected colours, the same focus border and the same key routing. Each card
 * turns its own callbacks into iptvRow's four move handlers, focus callback and click. The caller
 * holds the focus requesters and decides what each arrow key does. A handler that returns true
 * consumes the key; one that returns false leaves it to the default focus search.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/**
 * One shape serves the clip, the background and the focus border. Sharing it keeps the highlight
 * and the border on the same rounded corners, and the favourite button reuses it.
 */
private val IptvRowShape = RoundedCornerShape(10.dp)

/**
 * The focusable body of a row: highlight while focused, the arrow keys go to the four handlers and
 * OK/Enter to [onClick].
 */
@Composable
private fun Modifier.iptvRow(
    selected: Boolean,
    focusRequester: FocusRequester,
    onMoveLeft: () -> Boolean,
    onMoveRight: () -> Boolean,
    onMoveUp: () -> Boolean,
    onMoveDown: () -> Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
): Modifier = this
    .clip(IptvRowShape)
    .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh)
    .tvFocusBorder(shape = IptvRowShape)
    .onFocusChanged { if (it.isFocused) onFocused() }
    .focusRequester(focusRequester)
    .onKeyEvent(ChannelCardKeyHandler(onMoveLeft, onMoveRight, onMoveUp, onMoveDown))
    .clickable(onClick = onClick)
    .padding(horizontal = 12.dp, vertical = 8.dp)

/**
 * Pairs with iptvRow's background: onPrimaryContainer goes on primaryContainer when selected, and
 * onSurface goes on surfaceContainerHigh otherwise.
 */
@Composable
private fun rowTextColor(selected: Boolean): Color =
    if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface

/**
 * One channel row: logo, name (and group), a mark while it plays, and a star button for the
 * favourite. The star is reached with Right and passes the wanted favourite state.
 */
@Composable
internal fun ChannelCard(
    channel: IptvChannel,
    displayMetadata: IptvStorage.DisplayMetadata,
    showGroup: Boolean,
    showFavoriteActions: Boolean,
    selected: Boolean,
    isFavorite: Boolean,
    epgDataStatus: EpgDataStatus,
    hasAvailableEpgData: Boolean,
    focusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester?,
    onMoveLeft: () -> Boolean,
    onMoveRight: () -> Boolean,
    onMoveUp: () -> Boolean,
    onMoveDown: () -> Boolean,
    onSetFocusToFavorite: (() -> Boolean)?,
    onFavoriteMoveUp: (() -> Boolean)?,
    onFavoriteMoveDown: (() -> Boolean)?,
    onToggleFavorite: ((Boolean) -> Unit)?,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer row places the focusable body and the optional star button side by side, 6dp
    // apart. Only the body takes weight, so the 44dp button keeps its full size.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .iptvRow(selected, focusRequester, onMoveLeft, onMoveRight, onMoveUp, onMoveDown, onFocused, onClick),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The fixed 40x30 box holds its space even with no logo, so the names stay aligned
            // from row to row.
            Box(modifier = Modifier.size(40.dp, 30.dp), contentAlignment = Alignment.Center) {
                // When buildChannelLogoUrl yields null, nothing is drawn in the box.
                IptvStorage.buildChannelLogoUrl(displayMetadata.logoUrlTemplate, channel.logo)?.let { logoUrl ->
                    AsyncImage(model = logoUrl, contentDescription = null, modifier = Modifier.size(40.dp, 30.dp))
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                // A channel with a blank name shows its channelId instead.
                Text(
                    text = channel.channelName.ifBlank { channel.channelId },
                    color = rowTextColor(selected),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The group line appears only when showGroup is set and the channel has a
                // non-blank group. The name goes through groupTranslations and is drawn at 70%
                // alpha under the channel name.
                if (showGroup && channel.group.isNotBlank()) {
                    Text(
                        text = IptvStorage.resolveGroupDisplayName(channel.group, displayMetadata.groupTranslations),
                        color = rowTextColor(selected).copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1
                    )
                }
            }
            // The play mark follows selected, the same flag that switches the background and the
            // bold weight.
            if (selected) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = rowTextColor(true))
            }
        }
        // The interactive star needs both a requester and a toggle callback. Without them, a
        // favourite gets only the static star below and non-favourites get nothing.
        if (favoriteFocusRequester != null && onToggleFavorite != null) {
            // The label names the action a click would take, so it flips with isFavorite.
            val favoriteLabel = stringResource(
                if (isFavorite) R.string.iptv_player_remove_favorite else R.string.iptv_player_add_favorite
            )
            // The button has its own requester, which is the target when focus leaves the row body
            // to the right. Its click passes the inverse state: with isFavorite true,
            // onToggleFavorite receives false.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(IptvRowShape)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .tvFocusBorder(shape = IptvRowShape)
                    .focusRequester(favoriteFocusRequester)
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                        // Only KeyDown is handled, so the matching KeyUp reaches no handler here.
                        // Right is not listed and returns false, which leaves the key to the
                        // default focus search.
                        when (event.key) {
                            // When a callback is null, the elvis false lets the key fall through
                            // instead of being swallowed.
                            Key.DirectionLeft -> onSetFocusToFavorite?.invoke() ?: false
                            Key.DirectionUp -> onFavoriteMoveUp?.invoke() ?: false
                            Key.DirectionDown -> onFavoriteMoveDown?.invoke() ?: false
                            else -> false
                        }
                    }
                    .clickable { onToggleFavorite(!isFavorite) },
                contentAlignment = Alignment.Center
            ) {
                // The amber tint marks a favourite. A non-favourite shows the outline star in the
                // muted onSurfaceVariant colour.
                Icon(
                    imageVector = if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = favoriteLabel,
                    tint = if (isFavorite) Color(0xFFFFC107) else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else if (isFavorite) {
            // This star is only decoration: it cannot take focus and has no content description.
            Icon(Icons.Filled.Star, contentDescription = null, tint = Color(0xFFFFC107))
        }
    }
}

/** One channel group: its name and channel count. */
@Composable
internal fun ChannelGroupCard(
    group: IptvChannelGroupContainer,
    selected: Boolean,
    focusRequester: FocusRequester,
    onMoveLeft: () -> Boolean,
    onMoveRight: () -> Boolean,
    onMoveUp: () -> Boolean,
    onMoveDown: () -> Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A group row has no side button, so iptvRow goes straight onto the full-width row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .iptvRow(selected, focusRequester, onMoveLeft, onMoveRight, onMoveUp, onMoveDown, onFocused, onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank displayName falls back to the group key.
        Text(
            text = group.displayName.ifBlank { group.key },
            modifier = Modifier.weight(1f),
            color = rowTextColor(selected),
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The count is the size of the group's channel list. It is left unweighted so it is never
        // cut off.
        Text(
            text = group.channels.size.toString(),
            color = rowTextColor(selected).copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** One country: flag code or badge, translated name and channel count. */
@Composable
internal fun CountryCard(
    country: IptvCountry,
    displayMetadata: IptvStorage.DisplayMetadata,
    selected: Boolean,
    enabled: Boolean = true,
    drawerOpenedBySelected: Boolean = true,
    focusRequester: FocusRequester,
    onFocused: () -> Unit,
    onMoveLeft: () -> Unit,
    onFocusUp: () -> Boolean,
    onFocusDown: () -> Boolean,
    onMoveRight: () -> Boolean,
    onClick: () -> Unit,
) {
    // The visual decides the badge: the ADULT type gets a red badge with white text, and every
    // other type uses secondaryContainer colours.
    val visual = IptvStorage.resolveCountryVisual(country.countryKey, displayMetadata.landCodes)
    // onMoveLeft returns Unit, so the wrapper always reports true, and Left never falls through to
    // the default focus search. A disabled card still takes focus and arrow keys, but its click
    // does nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .iptvRow(
                selected = selected,
                focusRequester = focusRequester,
                onMoveLeft = { onMoveLeft(); true },
                onMoveRight = onMoveRight,
                onMoveUp = onFocusUp,
                onMoveDown = onFocusDown,
                onFocused = onFocused,
                onClick = { if (enabled) onClick() }
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The badge is 36dp wide, the same width as the star on the favourites card, so the names
        // in the column line up.
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(24.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(
                    if (visual.type == IptvStorage.CountryVisualType.ADULT) Color(0xFFB71C1C)
                    else MaterialTheme.colorScheme.secondaryContainer
                ),
            contentAlignment = Alignment.Center
        ) {
            // The badge shows visual.value in upper case.
            Text(
                text = visual.value.uppercase(),
                color = if (visual.type == IptvStorage.CountryVisualType.ADULT) Color.White
                else MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.labelSmall
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            // When resolveCountryDisplayName returns the countryKey itself, the row shows
            // country.land instead of the raw key.
            Text(
                text = IptvStorage.resolveCountryDisplayName(country.countryKey, displayMetadata.landTranslations)
                    .takeIf { it != country.countryKey } ?: country.land,
                color = rowTextColor(selected),
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The channel count is drawn only while drawerOpenedBySelected is true.
            if (drawerOpenedBySelected) {
                Text(
                    text = stringResource(R.string.iptv_country_channel_count, country.channels.size),
                    color = rowTextColor(selected).copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/** The "Favourites" card above the countries. */
@Composable
internal fun FavoriteCountryCard(
    selected: Boolean,
    favoriteChannelCount: Int,
    showFavoritesCountry: Boolean = true,
    countryListExpanded: Boolean = true,
    focusRequester: FocusRequester,
    onOpenDrawer: () -> Unit,
    onDown: () -> Boolean,
    onRight: () -> Boolean,
    onResetFocusArea: () -> Unit,
    onClick: () -> Unit,
) {
    // Returning early composes nothing, so focusRequester is attached to no node while the card is
    // hidden.
    if (!showFavoritesCountry) return
    // Left opens the drawer and consumes the key. Up is consumed with no action, so focus cannot
    // leave this card upward. Gaining focus calls onResetFocusArea.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .iptvRow(
                selected = selected,
                focusRequester = focusRequester,
                onMoveLeft = { onOpenDrawer(); true },
                onMoveRight = onRight,
                onMoveUp = { true },
                onMoveDown = onDown,
                onFocused = onResetFocusArea,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The star is sized to 36dp wide to match the country badges below it.
        Icon(Icons.Filled.Star, contentDescription = null, tint = Color(0xFFFFC107), modifier = Modifier.width(36.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The title is a fixed string resource, so the text does not depend on any country
            // data.
            Text(
                text = stringResource(R.string.iptv_favorites),
                color = rowTextColor(selected),
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1
            )
            // favoriteChannelCount is shown only while the country list is expanded, mirroring
            // drawerOpenedBySelected on the country rows.
            if (countryListExpanded) {
                Text(
                    text = stringResource(R.string.iptv_country_channel_count, favoriteChannelCount),
                    color = rowTextColor(selected).copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
