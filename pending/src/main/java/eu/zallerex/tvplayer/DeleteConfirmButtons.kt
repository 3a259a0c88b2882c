/*
 * Renders the confirm button of a playlist delete dialog as a composable that is invoked like a
 * function. Clicking it flags an action in progress, removes the playlist through
 * LocalIptvPlaylistRepository in the supplied coroutine scope, reloads the list into shared state
 * and clears the pending deletion. It then moves focus to the entry now at the deleted position,
 * or to the add button when none is left. Errors go to the shared message state. The caller passes
 * in every state holder and focus requester, so the button and the rest of the screen read and
 * write the same values.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds only references to state owned elsewhere, so writes made here are seen by every other
 * reader of the same MutableState objects.
 */
internal class DeleteConfirmButtons(
    private val confirmDeleteFocusRequester: FocusRequester,
    private val cancelDeleteFocusRequester: FocusRequester,
    private val focusedTarget: MutableState<String?>,
    private val tvFocusVisible: MutableState<Boolean>,
    private val screenHasFocus: MutableState<Boolean>,
    private val playlistToDelete: MutableState<LocalIptvPlaylist?>,
    private val actionInProgress: MutableState<Boolean>,
    private val playlistCheckInProgress: MutableState<Boolean>,
    private val url: MutableState<String>,
    private val playlists: MutableState<List<LocalIptvPlaylist>>,
    private val urlFocusRequester: FocusRequester,
    private val addFocusRequester: FocusRequester,
    private val deleteFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val backFocusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val context: Context,
    private val playlist: LocalIptvPlaylist,
    private val deleteReturnIndex: MutableState<Int>,
    private val message: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
                                // actionInProgress is set before the coroutine starts, and enabled
                                // reads it, so the button goes disabled while the delete is still
                                // running.
                                TextButton(
                                    onClick = {
                                        actionInProgress.value = true
                                        scope.launch {
                                            try {
                                                LocalIptvPlaylistRepository.removePlaylist(
                                                    context = context,
                                                    playlistId = playlist.id,
                                                )
                                                // Reads the list again after removal rather than
                                                // filtering the old one, so playlists reflects
                                                // whatever the repository now holds.
                                                playlists.value = LocalIptvPlaylistRepository.readPlaylists(context)
                                                playlistToDelete.value = null
                                                // The short pause after the state change lets the UI
                                                // settle before focus is requested, because a
                                                // requester that is not yet attached throws on
                                                // requestFocus. That is also why the request is
                                                // wrapped in runCatching.
                                                delay(80)
                                                // Focus trafia na pozycję w miejscu usuniętej listy (lub na ostatnią),
                                                // a gdy brak pozycji – na przycisk dodawania.
                                                val currentPlaylists = playlists.value
                                                // The index is clamped to the last valid position.
                                                // With deleteReturnIndex 3 and 3 entries left, it
                                                // becomes 2, the last entry. With 0 entries, size
                                                // minus one is -1, which is raised to 0, and
                                                // getOrNull(0) returns null.
                                                val nextPlaylist = currentPlaylists.getOrNull(
                                                    deleteReturnIndex.value.coerceAtMost(
                                                        (currentPlaylists.size - 1).coerceAtLeast(0)
                                                    )
                                                )
                                                // Falls back to the add button both when no entry
                                                // remains and when the chosen entry has no
                                                // registered requester.
                                                val requester = nextPlaylist?.let { deleteFocusRequesters[it.id] }
                                                    ?: addFocusRequester
                                                runCatching { requester.requestFocus() }
                                            } catch (cancelled: CancellationException) {
                                                // Rethrows cancellation so the general Exception
                                                // branch below does not report a cancelled coroutine
                                                // as a failed delete.
                                                throw cancelled
                                            } catch (deleteFailed: Exception) {
                                                // Uses the exception's own text after trimming, and
                                                // falls back to the localized failure string when
                                                // that text is null or blank.
                                                message.value =
                                                    deleteFailed.message?.trim()?.takeIf { it.isNotEmpty() }
                                                        ?: context.getString(R.string.iptv_list_settings_delete_failed)
                                            } finally {
                                                // Runs on success, failure and cancellation alike,
                                                // so the button and other checks of actionInProgress
                                                // are never left stuck in the busy state.
                                                actionInProgress.value = false
                                            }
                                        }
                                    },
                                    modifier = Modifier
                                        .focusRequester(confirmDeleteFocusRequester)
                                        .focusProperties { right = cancelDeleteFocusRequester }
                                        .onFocusChanged {
                                            // Only a gain of focus is recorded. Losing focus
                                            // leaves focusedTarget for whichever element takes
                                            // focus next.
                                            if (it.isFocused) {
                                                focusedTarget.value = "dialog-confirm"
                                            }
                                        }
                                        .tvInputMode(
                                            tvFocusVisible = tvFocusVisible,
                                            screenHasFocus = screenHasFocus,
                                            playlistToDelete = playlistToDelete,
                                            focusedTarget = focusedTarget,
                                            actionInProgress = actionInProgress,
                                            playlistCheckInProgress = playlistCheckInProgress,
                                            url = url,
                                            playlists = playlists,
                                            cancelDeleteFocusRequester = cancelDeleteFocusRequester,
                                            confirmDeleteFocusRequester = confirmDeleteFocusRequester,
                                            urlFocusRequester = urlFocusRequester,
                                            addFocusRequester = addFocusRequester,
                                            deleteFocusRequesters = deleteFocusRequesters,
                                            backFocusRequester = backFocusRequester,
                                        )
                                        .tvFocusBorder(
                                            focused = tvFocusVisible.value,
                                        ),
                                    enabled = !actionInProgress.value && !playlistCheckInProgress.value,
                                ) {
                                    // The label reuses the delete string, so the confirm action
                                    // reads the same as the delete action that opened the dialog.
                                    Text(text = stringResource(R.string.iptv_list_settings_delete))
                                }
    }
}
