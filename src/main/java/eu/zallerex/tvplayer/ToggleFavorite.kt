package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Toggles the article in the favorite storage and clears the in-progress flag whether or not it succeeded.
internal fun toggleFavorite(
    favoriteStorage: MediathekFavoriteStorage,
    article: MediathekPostDetail,
    isFavorite: MutableState<Boolean>,
    favoriteChangeInProgress: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        // If toggle throws, isFavorite keeps its old value; the finally still clears the flag and
        // the exception propagates.
        isFavorite.value = favoriteStorage.toggle(article)
    } finally {
        favoriteChangeInProgress.value = false
    }
}
