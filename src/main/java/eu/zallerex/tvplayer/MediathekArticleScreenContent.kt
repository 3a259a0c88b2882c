/*
 * Lays out an article's poster column with an optional trailer chip and a favorite toggle chip, 12
 * dp apart. State is hoisted: clicks only set the passed MutableState values, and the caller
 * reacts to them. D-pad moves between the chips go through FocusRequesters shared with the rest of
 * the screen. The favorite toggle runs in the caller's coroutine scope behind an in-progress flag.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * hasNativeTrailer is read only when hasUsableTrailer is true, and then it picks both the chip
 * icon and what a click opens.
 */
@Composable
internal fun MediathekArticleScreenContent(
    posterModifier: Modifier,
    article: MediathekPostDetail,
    hasUsableTrailer: Boolean,
    hasNativeTrailer: Boolean,
    trailerFocusRequester: FocusRequester,
    backFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    showTrailerQualityDialog: MutableState<Boolean>,
    selectedYouTubeTrailerIndex: MutableIntState,
    showYouTubeTrailerBrowser: MutableState<Boolean>,
    tvFocusVisible: MutableState<Boolean>,
    isFavorite: MutableState<Boolean>,
    translationOptions: List<String>,
    translationFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    relatedFocusRequesters: SnapshotStateMap<Int, FocusRequester>,
    favoriteStorage: MediathekFavoriteStorage,
    scope: CoroutineScope,
    favoriteChangeInProgress: MutableState<Boolean>,
) {
    Column(
        modifier = posterModifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
            MediathekArticlePoster(
                imageUrl = article.poster,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp),
            )
            // Without a usable trailer this chip is not composed, so trailerFocusRequester stays
            // unattached and the favorite chip's up move yields false through runCatching.
            if (hasUsableTrailer) {
                // Left and right always return false. Up and down return true only when
                // requestFocus does not throw, so an unattached requester reports a failed move
                // instead of crashing.
                MediathekArticleActionChip(
                    label = stringResource(R.string.mediathek_article_trailer),
                    modifier = Modifier.fillMaxWidth(),
                    icon = if (hasNativeTrailer) Icons.Default.PlayArrow else null,
                    iconPainterRes = if (hasNativeTrailer) null else R.drawable.ic_youtube,
                    focusRequester = trailerFocusRequester,
                    showFocusHighlight = tvFocusVisible.value,
                    onNavigateLeft = { false },
                    onNavigateRight = { false },
                    onNavigateUp = { runCatching { backFocusRequester.requestFocus() }.isSuccess },
                    onNavigateDown = { runCatching { favoriteFocusRequester.requestFocus() }.isSuccess },
                    onClick = {
                        if (hasNativeTrailer) {
                            // A native trailer opens the quality dialog first. A YouTube trailer
                            // skips that dialog and goes straight to the browser.
                            showTrailerQualityDialog.value = true
                        } else {
                            // The selection is reset before the browser opens, so each opening
                            // starts at the first trailer, index 0, rather than where the last
                            // visit stopped.
                            selectedYouTubeTrailerIndex.intValue = 0
                            showYouTubeTrailerBrowser.value = true
                        }
                    },
                )
            }
            // Label and icon both follow isFavorite.value, so this chip recomposes with the new
            // text and icon once the toggle updates that state.
            MediathekArticleActionChip(
                label = if (isFavorite.value) stringResource(R.string.mediathek_article_favorite_remove) else stringResource(
                    R.string.mediathek_article_favorite_add
                ),
                modifier = Modifier.fillMaxWidth(),
                icon = if (isFavorite.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                focusRequester = favoriteFocusRequester,
                showFocusHighlight = tvFocusVisible.value,
                restFocusHighlight = true,
                onNavigateLeft = { false },
                onNavigateRight = { false },
                onNavigateUp = { runCatching { trailerFocusRequester.requestFocus() }.isSuccess },
                onNavigateDown = {
                    // Prefer the first translation; only without translations move on to the first related item
                    val firstTranslation = translationOptions.firstOrNull()
                    if (firstTranslation != null) {
                        runCatching {
                            // getOrPut stores a fresh requester when this translation has none
                            // yet. Requesting focus on it before any node attaches it throws,
                            // which yields false.
                            translationFocusRequesters.getOrPut(firstTranslation) { FocusRequester() }.requestFocus()
                        }.isSuccess
                    } else {
                        val firstRelated = article.relates.firstOrNull()
                        // With no translations and no related items, the move returns false
                        // without creating or touching any requester.
                        firstRelated != null && runCatching {
                            relatedFocusRequesters.getOrPut(firstRelated.id) { FocusRequester() }.requestFocus()
                        }.isSuccess
                    }
                },
                onClick = {
                    if (!favoriteChangeInProgress.value) {
                        // The flag is set before launching, so further clicks are ignored while
                        // the coroutine runs. Clearing it is left to the block from
                        // toggleFavorite, which receives the flag.
                        favoriteChangeInProgress.value = true
                        scope.launch(block = toggleFavorite(favoriteStorage, article, isFavorite, favoriteChangeInProgress))
                    }
                },
            )
    }
}
