/*
 * Adds the playlist at the typed URL through the repository, then reloads the list, clears the
 * field and shows any EPG warning. A failure shows its message instead. The busy flag is cleared
 * on every path, and focus returns to the URL field only after a successful add.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

suspend fun addPlaylistFromUrl(
    context: Context,
    url: MutableState<String>,
    playlists: MutableState<List<LocalIptvPlaylist>>,
    message: MutableState<String?>,
    focusedTarget: MutableState<String?>,
    playlistCheckInProgress: MutableState<Boolean>,
    urlFocusRequester: FocusRequester,
    backFocusRequester: FocusRequester
) {
    try {
        val result = LocalIptvPlaylistRepository.addPlaylist(context, url.value)
        playlists.value = LocalIptvPlaylistRepository.readPlaylists(context)
        url.value = ""
        message.value = result.epgWarning
        focusedTarget.value = "url"
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, rather than the cancel being
        // shown as an add error.
        throw throwable
    } catch (throwable: Exception) {
        // A missing or blank message falls back to the add-failed string; for example, "  " trims
        // to empty.
        message.value = throwable.message?.trim()?.takeIf { value -> value.isNotEmpty() } ?: context.getString(R.string.iptv_list_settings_add_failed)
        // Focus is only moved back to the URL field after a successful add
        return
    } finally {
        // This runs after success, failure and cancellation, so the add button always leaves its
        // spinner state.
        playlistCheckInProgress.value = false
    }

    // The short pause comes before the focus request; if the URL field cannot take focus, the back
    // control is tried instead.
    delay(32)
    runCatching { urlFocusRequester.requestFocus() }
        .onFailure { runCatching { backFocusRequester.requestFocus() } }
}
